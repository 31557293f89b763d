/*
 * Holds the GLSL sources and colour matrices that the filter GL thread uses. One vertex shader is
 * shared by two fragment shaders. These differ only in the sampler type and in the sampleColor
 * function they declare ahead of a common body. The body reads every adjustment as a uniform that
 * the GL thread fills from the delegate on each draw. filterMatrix supplies the 3x3 colour matrix
 * for the chosen filter id.
 */
package ir.jallavan.rghapp.components;

import org.melriria.ui.Components.Point;

/**
 * The GL shaders of the photo and video filter: one pass that applies the chosen filter and the
 * adjustments (light, colour, tint, fade, vignette, sharpen, blur) read from a
 * {@link FilterShadersDelegate}.
 */
public class SSHFilterShaders {

    /** The current filter values, as factors the shaders read. */
    public interface FilterShadersDelegate {
        /**
         * True makes the shader output the sampled colour unchanged; the GL thread then sends no
         * other value.
         */
        boolean shouldShowOriginal();

        /**
         * 1 leaves dark areas as they are; half the difference from 1 is added where luma is below
         * 0.5, fully at black.
         */
        float getShadowsValue();

        /**
         * 1 is neutral; the change ramps in from luma 0.5 and is full at 1.
         */
        float getHighlightsValue();

        /** 0..1; 0.5 leaves the light as it is. */
        float getLuxValue();

        /**
         * A quarter of it is added to every channel; 0 is neutral and 1 adds 0.25.
         */
        float getBrightnessValue();

        /**
         * Scales each channel's distance from 0.5; 1 is neutral and 0 gives flat grey.
         */
        float getContrastValue();

        /**
         * A tenth of it is added to red and taken from blue; 0 is neutral, and negative values
         * cool the picture.
         */
        float getWarmthValue();

        /**
         * Picks the matrix from filterMatrix; 0 or less means none.
         */
        int filterId();

        /**
         * Blends from the unfiltered colour (0) to the filtered one (1).
         */
        float filterSize();

        /**
         * Darkens by this factor times a ramp that starts 0.3 from the texture centre and is full
         * at 0.75; 0 is off.
         */
        float getVignetteValue();

        /**
         * 0.11 leaves the picture as it is; higher values sharpen and lower ones soften toward the
         * 3x3 blur.
         */
        float getSharpenValue();

        /**
         * At 1 the colour moves halfway toward 0.5 plus 0.7 of itself, which lifts blacks and dims
         * whites; 0 is off.
         */
        float getFadeValue();

        /**
         * Weighted by luma, so it acts most on bright pixels.
         */
        float getTintHighlightsIntensityValue();

        /**
         * Weighted by 1 - luma, so it acts most on dark pixels.
         */
        float getTintShadowsIntensityValue();

        /**
         * 1 keeps the colour, 0 gives grey by luma, and above 1 pushes colours away from grey.
         */
        float getSaturationValue();

        /**
         * An Android colour int; alpha is ignored, and mid-grey adds no tint.
         */
        int getTintHighlightsColor();

        int getTintShadowsColor();

        /** 0 no blur, 1 linear, 2 radial. */
        int getBlurType();

        /**
         * Whitens by up to 40% at 1, only where the picture is not blurred.
         */
        float getWhiteSurfaceAlphaSize();

        /**
         * Distance from the point, in texture units, inside which nothing is blurred.
         */
        float getBlurExcludeSize();

        /**
         * Width of the ramp from sharp to fully blurred beyond the exclude size; for example, size
         * 0.2, falloff 0.1 and distance 0.25 give half blur.
         */
        float getBlurExcludeBlurSize();

        /**
         * Direction of the linear blur's sharp line, in radians, as the shader passes it to sin
         * and cos.
         */
        float getBlurAngle();

        /**
         * Centre of the sharp area; null means the middle.
         */
        Point getBlurExcludePoint();
    }

    /**
     * Positions pass through unchanged; each texture coordinate is transformed by uTexMatrix,
     * which is the video frame's transform or the bitmap matrix.
     */
    static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * Needs a sampleColor function declared ahead of it, which each fragment shader supplies. The
     * order is: sharpen against a 3x3 box blur with taps 3 texels apart; mix toward that blur by
     * the blur mask; apply the filter matrix; exposure by 2^((lux-0.5)*1.5), so lux 1 gives about
     * 1.68; brightness; contrast; shadows and highlights; warmth; saturation; tints; fade;
     * vignette; whitening. Luma is taken again after warmth, so saturation and the tints see the
     * shifted colour. The output alpha is the source's.
     */
    private static final String FRAGMENT_BODY =
            "varying vec2 vTexCoord;\n" +
            "uniform vec2 uTexelSize;\n" +
            "uniform float uOriginal;\n" +
            "uniform float uShadows;\n" +
            "uniform float uHighlights;\n" +
            "uniform float uLux;\n" +
            "uniform float uBrightness;\n" +
            "uniform float uContrast;\n" +
            "uniform float uWarmth;\n" +
            "uniform float uSaturation;\n" +
            "uniform float uFade;\n" +
            "uniform float uVignette;\n" +
            "uniform float uSharpen;\n" +
            "uniform vec3 uTintShadowsColor;\n" +
            "uniform float uTintShadowsIntensity;\n" +
            "uniform vec3 uTintHighlightsColor;\n" +
            "uniform float uTintHighlightsIntensity;\n" +
            "uniform mat3 uFilterMatrix;\n" +
            "uniform float uFilterSize;\n" +
            "uniform int uBlurType;\n" +
            "uniform vec2 uBlurPoint;\n" +
            "uniform float uBlurSize;\n" +
            "uniform float uBlurFalloff;\n" +
            "uniform float uBlurAngle;\n" +
            "uniform float uAspect;\n" +
            "uniform float uWhiteAlpha;\n" +
            "const vec3 lumaWeights = vec3(0.299, 0.587, 0.114);\n" +
            "vec3 blurred(vec2 uv) {\n" +
            "  vec3 sum = vec3(0.0);\n" +
            "  for (int x = -1; x <= 1; x++) {\n" +
            "    for (int y = -1; y <= 1; y++) {\n" +
            "      sum += sampleColor(uv + vec2(float(x), float(y)) * uTexelSize * 3.0).rgb;\n" +
            "    }\n" +
            "  }\n" +
            "  return sum / 9.0;\n" +
            "}\n" +
            "float blurAmount(vec2 uv) {\n" +
            "  if (uBlurType == 0) return 0.0;\n" +
            "  vec2 d = uv - uBlurPoint;\n" +
            "  d.y /= uAspect;\n" +
            "  float dist;\n" +
            "  if (uBlurType == 2) {\n" +
            "    dist = length(d);\n" +
            "  } else {\n" +
            "    dist = abs(dot(d, vec2(-sin(uBlurAngle), cos(uBlurAngle))));\n" +
            "  }\n" +
            "  return smoothstep(uBlurSize, uBlurSize + uBlurFalloff, dist);\n" +
            "}\n" +
            "void main() {\n" +
            "  vec4 source = sampleColor(vTexCoord);\n" +
            "  if (uOriginal > 0.5) { gl_FragColor = source; return; }\n" +
            "  vec3 soft = blurred(vTexCoord);\n" +
            "  vec3 color = source.rgb + (source.rgb - soft) * (uSharpen - 0.11);\n" +
            "  float blur = blurAmount(vTexCoord);\n" +
            "  color = mix(color, soft, blur);\n" +
            "  vec3 filtered = clamp(uFilterMatrix * color, 0.0, 1.0);\n" +
            "  color = mix(color, filtered, uFilterSize);\n" +
            "  color *= pow(2.0, (uLux - 0.5) * 1.5);\n" +
            "  color += uBrightness * 0.25;\n" +
            "  color = (color - 0.5) * uContrast + 0.5;\n" +
            "  float luma = dot(clamp(color, 0.0, 1.0), lumaWeights);\n" +
            "  color += (uShadows - 1.0) * (1.0 - smoothstep(0.0, 0.5, luma)) * 0.5;\n" +
            "  color += (uHighlights - 1.0) * smoothstep(0.5, 1.0, luma) * 0.5;\n" +
            "  color.r += uWarmth * 0.1;\n" +
            "  color.b -= uWarmth * 0.1;\n" +
            "  luma = dot(clamp(color, 0.0, 1.0), lumaWeights);\n" +
            "  color = mix(vec3(luma), color, uSaturation);\n" +
            "  color = mix(color, color + (uTintShadowsColor - 0.5) * 0.5, uTintShadowsIntensity * (1.0 - luma));\n" +
            "  color = mix(color, color + (uTintHighlightsColor - 0.5) * 0.5, uTintHighlightsIntensity * luma);\n" +
            "  color = mix(color, vec3(0.5) + color * 0.7, uFade * 0.5);\n" +
            "  vec2 fromCenter = vTexCoord - vec2(0.5);\n" +
            "  color *= 1.0 - uVignette * smoothstep(0.3, 0.75, length(fromCenter));\n" +
            "  color = mix(color, vec3(1.0), uWhiteAlpha * (1.0 - blur) * 0.4);\n" +
            "  gl_FragColor = vec4(clamp(color, 0.0, 1.0), source.a);\n" +
            "}\n";

    /** For a video frame: an external (camera or decoder) texture. */
    static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "vec4 sampleColor(vec2 uv) { return texture2D(sTexture, uv); }\n" +
            FRAGMENT_BODY;

    /** For a still picture loaded from a bitmap. */
    static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" +
            "vec4 sampleColor(vec2 uv) { return texture2D(sTexture, uv); }\n" +
            FRAGMENT_BODY;

    /**
     * The colour matrix of filter id (column-major for GL). Id 0 is no filter; the others cycle
     * through mono, sepia, cool, warm and vivid.
     */
    static float[] filterMatrix(int filterId) {
        // Ids of 0 and below give the identity, so the colour passes unchanged.
        if (filterId <= 0) {
            return new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        }
        // Ids above 0 repeat every five: 1 and 6 are mono, 5 and 10 are vivid.
        switch ((filterId - 1) % 5) {
            case 0: // mono
                // Each column holds one input channel's weight three times, so every output
                // channel gets the same luma sum.
                return new float[]{0.299f, 0.299f, 0.299f, 0.587f, 0.587f, 0.587f, 0.114f, 0.114f, 0.114f};
            case 1: // sepia
                // Read as columns: red input adds 0.393 to red, 0.349 to green and 0.272 to blue
                // output.
                return new float[]{0.393f, 0.349f, 0.272f, 0.769f, 0.686f, 0.534f, 0.189f, 0.168f, 0.131f};
            case 2: // cool
                // Red input is scaled to 0.9 and blue to 1.15, with 0.05 of blue added to green.
                return new float[]{0.9f, 0, 0, 0, 1.0f, 0, 0, 0.05f, 1.15f};
            case 3: // warm
                // Red input is scaled to 1.15 and adds 0.05 to green, while blue drops to 0.85.
                return new float[]{1.15f, 0.05f, 0, 0, 1.0f, 0, 0, 0, 0.85f};
            default: // vivid
                // Each row sums to 1, so greys stay grey, while differences between channels grow
                // 1.45 times.
                return new float[]{1.3f, -0.15f, -0.15f, -0.15f, 1.3f, -0.15f, -0.15f, -0.15f, 1.3f};
        }
    }
}
