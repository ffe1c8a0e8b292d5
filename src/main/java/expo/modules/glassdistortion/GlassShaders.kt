package expo.modules.glassdistortion

/**
 * AGSL shader for the Android lens-distortion backend.
 *
 * ### Coordinate frame
 * `xy` is in pixels with the host view's top-left as origin. Each lens is a
 * rounded box given as center + half size plus a corner radius; a lens slot
 * is inactive when its half width (`z`) is `<= 0`.
 */
internal object GlassShaders {
  /**
   * Reads the content through child `content`. Inside either of the two
   * lenses it samples a frosted (13-tap) blur, displaced along the box edge
   * normal near the rim; outside the lenses the content is passed through.
   */
  val BACKDROP_AGSL = """
uniform shader content;
uniform float4 uLensA;   // centerX, centerY, halfW, halfH (px)
uniform float uCornerA;
uniform float4 uLensB;
uniform float uCornerB;
uniform float uRefraction;
uniform float uBlur;
uniform float uRim;

float sdRoundedBox(float2 p, float2 b, float r) {
  float2 q = abs(p) - b + r;
  return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

half4 frosted(float2 uv, float r) {
  half4 acc = content.eval(uv) * 2.0;
  float i = r * 0.32;
  acc += content.eval(uv + float2(i, i));
  acc += content.eval(uv + float2(-i, i));
  acc += content.eval(uv + float2(i, -i));
  acc += content.eval(uv + float2(-i, -i));
  acc += content.eval(uv + float2(r, 0.0));
  acc += content.eval(uv + float2(-r, 0.0));
  acc += content.eval(uv + float2(0.0, r));
  acc += content.eval(uv + float2(0.0, -r));
  acc += content.eval(uv + float2(r, r) * 0.707);
  acc += content.eval(uv + float2(-r, r) * 0.707);
  acc += content.eval(uv + float2(r, -r) * 0.707);
  acc += content.eval(uv + float2(-r, -r) * 0.707);
  return acc / 14.0;
}

half4 glass(float2 xy, float4 lens, float corner) {
  float2 p = xy - lens.xy;
  float d = sdRoundedBox(p, lens.zw, corner);

  float eps = 1.0;
  float2 grad = float2(
    sdRoundedBox(p + float2(eps, 0.0), lens.zw, corner) -
      sdRoundedBox(p - float2(eps, 0.0), lens.zw, corner),
    sdRoundedBox(p + float2(0.0, eps), lens.zw, corner) -
      sdRoundedBox(p - float2(0.0, eps), lens.zw, corner)
  );
  float2 n = normalize(grad + float2(1e-4, 0.0));

  float edge = smoothstep(-uRim, 0.0, d);
  float2 disp = n * (uRefraction * edge);

  // No chromatic aberration here: without iOS' padded capture, rim samples
  // clamp at the view boundary and read as static color bands.
  return frosted(xy + disp, uBlur);
}

half4 main(float2 xy) {
  if (uLensA.z > 0.0 &&
      sdRoundedBox(xy - uLensA.xy, uLensA.zw, uCornerA) < 0.0) {
    return glass(xy, uLensA, uCornerA);
  }
  if (uLensB.z > 0.0 &&
      sdRoundedBox(xy - uLensB.xy, uLensB.zw, uCornerB) < 0.0) {
    return glass(xy, uLensB, uCornerB);
  }
  return content.eval(xy);
}
""".trimIndent()
}
