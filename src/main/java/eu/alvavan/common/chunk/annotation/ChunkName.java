/*
 * Runtime-retained, inherited type annotation holding a display name; UnexpectedChunkException
 * reads it by reflection to name the classes it expected.
 */
package eu.alvavan.common.chunk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ChunkName {

    String name();

}
