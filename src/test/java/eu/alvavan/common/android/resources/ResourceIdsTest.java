/*
 * Checks that resource ids held in code as constants resolve, on the Robolectric application's
 * Resources, to the expected strings and entry names. These classes are covered: both ResourceIds
 * classes and R2.
 */
package eu.alvavan.common.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import eu.alvavan.common.android.io.R2;

/** The ids that the code holds as numbers name the resources they are meant to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void heldIdsResolveToTheNamedResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Strings are compared by their default-resource text.
        assertEquals("Please Wait", res.getString(ResourceIds.StringIds.Please_Wait));
        assertEquals("Share via", res.getString(eu.alvavan.common.android.resources2.ResourceIds.StringIds.Share_via));
        assertEquals("Import Successful", res.getString(R2.String.Import_Successful));
        // Drawables, integers and colors are compared by entry name, because their values are not
        // text.
        assertEquals("marker_leak_red", res.getResourceEntryName(ResourceIds.DrawableIds.marker_leak_red));
        // The drawable must also load, not just resolve to a name.
        assertNotNull(res.getDrawable(ResourceIds.DrawableIds.marker_leak_red, null));
        assertEquals("abc_ic_ab_back_material", res.getResourceEntryName(R2.Drawable2.abc_ic_ab_back_material));
        assertEquals("logger_found", res.getResourceEntryName(R2.Integer.logger_found));
        assertEquals("correlation_color_red", res.getResourceEntryName(ResourceIds.ColorIds.correlation_color_red));
    }
}
