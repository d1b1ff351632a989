/*
 * Provides shared TimeInterpolator constants that reshape linear animation progress from 0 to 1
 * with quintic and cubic power curves, in ease-in, ease-out and ease-in-out forms. The instances
 * hold no state, so one constant can serve many animators at once.
 */
package ca.dalrerix.mobi.Libraries.Animation;

import android.animation.TimeInterpolator;

public class Easing {

    public static class Quint {

        public static final TimeInterpolator easeIn = new TimeInterpolator(){

            @Override
            public float getInterpolation(float input) {
                // Dividing by 1 leaves progress unchanged; b and c act as start offset and total
                // change, fixed at 0 and 1 so the output also runs from 0 to 1.
                float t = input / 1f;
                float b = 0f;
                float c = 1f;
                return c*t*t*t*t*t + b;
            }
        };

        public static final TimeInterpolator easeOut = new TimeInterpolator(){

            @Override
            public float getInterpolation(float input) {
                // Shifting t to run from -1 to 0 mirrors the ease-in curve: input 0.5 gives t =
                // -0.5, and 1 + (-0.5)^5 = 0.96875.
                float t = input / 1f - 1f;
                float b = 0f;
                float c = 1f;
                return c*(t*t*t*t*t + 1) + b;
            }
        };

        public static final TimeInterpolator easeInOut = new TimeInterpolator(){

            @Override
            public float getInterpolation(float input) {
                // Doubling the input splits the range at 0.5, where the ease-in half is scaled by
                // 0.5; from there t - 2 runs from -1 to 0, so input 0.75 gives 0.5 * ((-0.5)^5 +
                // 2) = 0.984375.
                float t = input / 0.5f;
                float b = 0f;
                float c = 1f;
                if(t < 1){
                    return c * 0.5f * t * t * t * t * t + b;
                }
                t = t - 2f;
                return c * 0.5f * (t*t*t*t*t + 2) + b;
            }
        };

    }

    public static class Cubic {

        public static final TimeInterpolator easeIn = new TimeInterpolator(){

            @Override
            public float getInterpolation(float input) {
                float t = input / 1f;
                float b = 0f;
                float c = 1f;
                return c*t*t*t + b;
            }
        };

        public static final TimeInterpolator easeOut = new TimeInterpolator(){

            @Override
            public float getInterpolation(float input) {
                float t = input / 1f - 1f;
                float b = 0f;
                float c = 1f;
                return c*(t*t*t + 1) + b;
            }
        };

        public static final TimeInterpolator easeInOut = new TimeInterpolator(){

            @Override
            public float getInterpolation(float input) {
                // Uses the same split as the quintic version: input 0.75 becomes t = -0.5 after
                // the shift, giving 0.5 * (-0.125 + 2) = 0.9375.
                float t = input / 0.5f;
                float b = 0f;
                float c = 1f;
                if(t < 1){
                    return c*0.5f*t*t*t + b;
                }
                t = t - 2f;
                return c*0.5f*(t*t*t + 2) + b;
            }
        };

    }

}
