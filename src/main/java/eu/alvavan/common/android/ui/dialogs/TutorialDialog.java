/*
 * Runs a multi-step tutorial whose content is found entirely by resource names built from a key.
 * onCreate shows the step keyed by the base name. Each press of the primary button advances a
 * counter and, if a string "<name>_<step>_headline" exists, shows step "<name>_<step>"; otherwise
 * it reports onFinished with the current key. The secondary button reports onSkipped. Neither
 * button dismisses the dialog itself. A missing resource hides the matching view or falls back to
 * other content. onStop drops the listener and context references.
 */
package eu.alvavan.common.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialDialog extends Dialog
        implements View.OnClickListener {

    private Context context;
    private TutorialListener listener;

    private String name;
    private ImageView bodyImage;
    private ImageView tutorialImage;
    private LinearLayout customBody;
    private ProgressBar progressBar;
    private Button primaryButton;
    private Button secondaryButton;
    private TextView textView;
    private TextView headlineView;
    /**
     * Body text used when a step has no "_text" string; it must be set before the dialog is shown
     * to reach the first step.
     */
    private String extraText;
    /**
     * Set to 1 once the first step is shown; hasNextStep raises it before looking, so the first
     * press looks for step 2.
     */
    private int step;
    private String currentStepKey;

    private Logger logger;

    public TutorialDialog(String name, Context context, TutorialListener listener) {
        super(context);
        this.logger = LoggerFactory.getLogger(getClass());
        this.context = context;
        this.name = name;
        this.listener = listener;
        this.logger.info("User interaction dialog name " + this.name);
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        // The window is null-checked, but it is then fetched a second time through getWindow() for
        // the call.
        if (window != null){
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        setContentView(eu.alvavan.common.android.ui.UiResources.LayoutIds.custom_layout_dialog);
        customBody = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.customBody);
        bodyImage = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tutorial_content_icon);
        progressBar = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tutorial_content_progress);
        textView = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tutorial_content_text);
        headlineView = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tutorial_headline);
        tutorialImage = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.ivTutorial);

        primaryButton = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tour_btn_main);
        primaryButton.setOnClickListener(this);
        secondaryButton = findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tour_btn_secondary);
        secondaryButton.setOnClickListener(this);
        currentStepKey = name;
        showStep(currentStepKey);
        // Falls back to the context as listener when none was given; showStep above does not use
        // the listener, so the order does not matter there.
        if (listener == null && context instanceof TutorialListener) {
            listener = (TutorialListener) context;
        }
        step = 1;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == eu.alvavan.common.android.ui.UiResources.UiIds.tour_btn_main) {
            // hasNextStep raises step even when it returns false. With only "intro_2_headline"
            // defined, the first press shows "intro_2" and the second calls onFinished("intro_2").
            // Further presses call it again.
            if (!hasNextStep()) {
                if (listener != null) {
                    listener.onFinished(currentStepKey);
                }
            } else {
                showCurrentStep();
            }
        } else if (id ==eu.alvavan.common.android.ui.UiResources.UiIds.tour_btn_secondary) {
            if (listener != null) {
                listener.onSkipped(currentStepKey);
            }
        } else {
            // Reached only for views other than the two registered buttons.
            dismiss();
        }
    }

    private void showStep(String key) {
        // getIdentifier returns 0 for a missing resource; a missing headline sets a single space
        // instead of hiding the view.
        Integer headlineRes = this.context.getResources()
                .getIdentifier(key + "_headline", "string", this.context.getPackageName());
        if (headlineRes != 0) {
            headlineView.setText(this.context.getResources().getText(headlineRes));
        } else {
            headlineView.setText(" ");
        }

        Integer textRes = this.context.getResources()
                .getIdentifier(key + "_text", "string", this.context.getPackageName());

        if (textRes != 0) {
            textView.setText(this.context.getResources().getText(textRes));
            textView.setVisibility(View.VISIBLE);
        } else {
            if (this.extraText != null) {
                textView.setText(this.extraText);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        showBodyImages(key);

        Integer iconRes = this.context.getResources()
                .getIdentifier(key + "_icon", "drawable", this.context.getPackageName());
        if (iconRes != 0) {
            bodyImage.setImageDrawable(this.context.getResources().getDrawable(iconRes));
            bodyImage.setVisibility(View.VISIBLE);
        } else {
            bodyImage.setImageDrawable(null);
            bodyImage.setVisibility(View.GONE);
        }

        // Only whether the "_progress" bool exists is checked; its value is never read, so a
        // resource set to false still shows the bar.
        Integer progressRes = this.context.getResources()
                .getIdentifier(key + "_progress", "bool", this.context.getPackageName());
        boolean showProgress = progressRes != 0;
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        Integer btnLabelRes = this.context.getResources()
                .getIdentifier(key + "_btnlabel", "string", this.context.getPackageName());
        // Without a "_btnlabel" string the primary button is hidden, so that step cannot be
        // advanced from the dialog.
        if (btnLabelRes != 0) {
            primaryButton.setText(this.context.getResources().getText(btnLabelRes));
            primaryButton.setVisibility(View.VISIBLE);
        } else {
            primaryButton.setVisibility(View.GONE);
        }

        Integer secondaryBtnLabel = this.context.getResources()
                .getIdentifier(key + "_btnlabel_2", "string", this.context.getPackageName());

        if (secondaryBtnLabel != 0) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(this.context.getResources().getText(secondaryBtnLabel));
        } else {
            secondaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the "_body_image1" to "_body_image4", "_body_text1", "_body_text2" and "_image"
     * resources for a step and picks one of three body layouts.
     */
    private void showBodyImages(String key) {

        Integer image_1 = this.context.getResources()
                .getIdentifier(key + "_body_image1", "drawable", this.context.getPackageName());
        Integer image_2 = this.context.getResources()
                .getIdentifier(key + "_body_image2", "drawable", this.context.getPackageName());
        Integer image_3 = this.context.getResources()
                .getIdentifier(key + "_body_image3", "drawable", this.context.getPackageName());
        Integer image_4 = this.context.getResources()
                .getIdentifier(key + "_body_image4", "drawable", this.context.getPackageName());
        Integer text_1 = this.context.getResources()
                .getIdentifier(key + "_body_text1", "string", this.context.getPackageName());
        Integer text_2 = this.context.getResources()
                .getIdentifier(key + "_body_text2", "string", this.context.getPackageName());
        Integer basicImage = this.context.getResources()
                .getIdentifier(key + "_image", "drawable", this.context.getPackageName());


        // The four-image, two-text body is filled only when all six resources exist. Otherwise the
        // single "_image" is shown if present, and failing that both image areas are hidden.
        if (image_1 != 0 && image_2 != 0 &&
                text_1 != 0 && text_2 != 0 &&
                image_3 != 0 && image_4 != 0) {
            ((ImageView) customBody.findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.ivCustomBody_1)).setImageResource(image_1);
            ((ImageView) customBody.findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.ivCustomBody_2)).setImageResource(image_2);
            ((ImageView) customBody.findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.ivCustomBody_3)).setImageResource(image_3);
            ((ImageView) customBody.findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.ivCustomBody_4)).setImageResource(image_4);
            ((TextView) customBody.findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tvCustomBody_1)).setText(text_1);
            ((TextView) customBody.findViewById(eu.alvavan.common.android.ui.UiResources.UiIds.tvCustomBody_2)).setText(text_2);
        } else if (basicImage != 0) {
            customBody.setVisibility(View.GONE);
            tutorialImage.setVisibility(View.VISIBLE);
            tutorialImage.setImageResource(basicImage);
        } else {
            customBody.setVisibility(View.GONE);
            tutorialImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping both references after stop keeps the dialog from holding on to the activity or
        // listener.
        listener = null;
        context = null;
    }

    private boolean hasNextStep(){
        // Side effect: the step counter moves on each call, whatever the result.
        step++;
        return this.context.getResources()
                .getIdentifier(name +"_"+step+"_headline", "string", this.context.getPackageName()) != 0;
    }

    private void showCurrentStep(){
        // Keys look like "<name>_<step>", e.g. "intro_3", so that step's resources are
        // "intro_3_headline", "intro_3_text" and so on.
        currentStepKey = name+"_"+step;
        showStep(currentStepKey);
    }

    public interface TutorialListener {
        void onFinished(String tag);
        void onSkipped(String tag);
    }

}
