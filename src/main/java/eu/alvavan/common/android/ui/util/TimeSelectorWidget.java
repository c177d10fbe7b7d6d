/*
 * Builds a counter control in code: a timer icon in the centre with the value text over it, a
 * minus button to its left and a plus button to its right. The value starts at 1 and stays between
 * step (1) and 120. A tap changes it by one. A long press posts a RepeatRunnable chain on a
 * Handler bound to the thread that built the view, and the chain repeats the change every 50 ms
 * until the touch listener sees the finger lift. The increasing and decreasing flags are shared by
 * the long-click, touch and runnable code, and clearing them stops the chain.
 */
package eu.alvavan.common.android.ui.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources;

public class TimeSelectorWidget extends RelativeLayout {
    /**
     * Milliseconds between repeated steps while a button is held, about twenty steps a second.
     */
    private final long repeatDelay = 50;

    /**
     * Also the lowest allowed value: decrement and setTimerValue never go below it.
     */
    private final int step = 1;
    private final int maxValue = 120;
    private boolean increasing = false;
    private boolean decreasing = false;
    private Handler handler = new Handler();

    int minusIconRes = eu.alvavan.common.android.ui.UiResources.DrawableIds.timer_minus_selector;
    int plusIconRes = eu.alvavan.common.android.ui.UiResources.DrawableIds.timer_plus_selector;
    int timerIconRes = eu.alvavan.common.android.ui.UiResources.DrawableIds.timer;
    /**
     * Field initializers run after the super constructor and before the constructor body, so the
     * resources are available here.
     */
    final float density = getResources().getDisplayMetrics().density;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 100 dp gives (int)
     * 200.5 = 200 px.
     */
    private int buttonWidth = (int) (100 * density + 0.5f);
    private int buttonHeight = (int) (100 * density + 0.5f);
    private int timerWidth = (int) (160 * density + 0.5f);
    private int timerHeight = (int) (160 * density + 0.5f);
    private int marginLeft = (int) (20 * density + 0.5f);
    private int marginRight = (int) (20 * density + 0.5f);
    private int textMarginBottom = (int) (6 * density + 0.5f);
    private int textSize = (int) (16 * density + 0.5f);
    public Integer timerValue;
    ImageView minusButton;
    ImageView plusButton;
    ImageView timerButton;
    public TextView valueView;

    public  TimeSelectorWidget(Context context, AttributeSet attrs){
        super(context, attrs);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams minusButtonLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        RelativeLayout.LayoutParams plusButtonLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        RelativeLayout.LayoutParams timerButtonLayoutParams = new RelativeLayout.LayoutParams(timerWidth, timerHeight);
        RelativeLayout.LayoutParams valueLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The timer button must exist before the rules below, because the side buttons are placed
        // relative to its id.
        initMinusButton(context);
        initPlusButton(context);
        initTimerButton(context);
        initValueView(context);

        timerButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        timerButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        timerButtonLayoutParams.setMargins(marginLeft, 0, marginRight, 0);

        valueLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        valueLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        valueLayoutParams.setMargins(0, 0, 0, textMarginBottom);

        // LEFT_OF and RIGHT_OF depend on the id set in initTimerButton; without that id the side
        // buttons would not sit beside the timer.
        minusButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, timerButton.getId());
        minusButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        plusButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, timerButton.getId());
        plusButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // valueView is added after timerButton and centred on the same spot, so its text is drawn
        // over the icon.
        addView(minusButton, minusButtonLayoutParams);
        addView(timerButton, timerButtonLayoutParams);
        addView(valueView, valueLayoutParams);
        addView(plusButton, plusButtonLayoutParams);

    }

    private void initMinusButton(Context context){
        minusButton = new ImageView(context);
        minusButton.setImageResource(minusIconRes);
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                decrement();
            }
        });

        // Returning false leaves the long press unconsumed, so the normal click still fires on
        // release and adds one more step.
        minusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                decreasing = true;
                handler.post(new RepeatRunnable());
                return false;
            }
        });

        // Returning false lets the button still receive the events it needs to detect its own
        // clicks and long clicks.
        minusButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing the flag on ACTION_UP or ACTION_CANCEL is what ends the RepeatRunnable
                // chain.
                if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && decreasing){
                    decreasing = false;
                }
                return false;
            }
        });
    }

    private void initPlusButton(Context context){
        plusButton = new ImageView(context);
        plusButton.setImageResource(plusIconRes);
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                increment();
            }
        });

        plusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                increasing = true;
                handler.post(new RepeatRunnable());
                return false;
            }
        });

        plusButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // As on the minus button, lifting or cancelling the touch clears the flag, so the
                // next RepeatRunnable does nothing and posts no successor.
                if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && increasing){
                    increasing = false;
                }
                return false;
            }
        });
    }

    private void initTimerButton(Context context){
        timerButton = new ImageView(context);
        timerButton.setImageResource(timerIconRes);
        timerButton.setId(eu.alvavan.common.android.ui.UiResources.UiIds.timerSettingQuick);
    }

    private void initValueView(Context context){
        // The value starts at the minimum, 1.
        timerValue = step;
        valueView = new TextView(context);
        valueView.setTextSize(textSize);
        valueView.setTextAppearance(getContext(), UiResources.StyleIds.widget_nr_text);
        valueView.setText(String.valueOf(timerValue));

    }

    public void increment(){
        // The value is capped at maxValue: at 120 a click changes nothing, and a held button keeps
        // posting runnables that change nothing until release.
        if(timerValue < maxValue){
            timerValue += step;
            valueView.setText(String.valueOf(timerValue));
        }
    }

    public void decrement(){
        // The value stays at least step, so at 1 nothing changes.
        if(timerValue > step){
            timerValue -= step;
            valueView.setText(String.valueOf(timerValue));
        }
    }

    public int getTimerValue() {
        return timerValue;
    }

    public void setTimerValue(int timerValue) {
        // Values above 120 are clamped to 120. Values below 1 are ignored and the old value stays,
        // so setTimerValue(0) changes nothing.
        if(timerValue > maxValue)
            timerValue = maxValue;
        if(timerValue >= step){
            this.timerValue = timerValue;
            valueView.setText(String.valueOf(timerValue));
        }
    }

    /**
     * Keeps incrementing or decrementing while a button is held after a long click.
     */
    class RepeatRunnable implements Runnable {
        @Override
        public void run() {
            // Each run does one step and schedules a fresh runnable 50 ms later while its flag is
            // set. increasing is checked first, so if both flags were set, only increments would
            // happen.
            if (increasing) {
                increment();
                handler.postDelayed(new RepeatRunnable(), repeatDelay);
            } else if (decreasing) {
                decrement();
                handler.postDelayed(new RepeatRunnable(), repeatDelay);
            }
        }
    }
}
