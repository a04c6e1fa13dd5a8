package eu.welbevan.beatmotion.feature.effects

// ------------------------------------------------------------------
// GLSL-Quellen (GLES 2.0)
// ------------------------------------------------------------------

// Ringförmiger Weichzeichner: das Bild wird auf die kurze Kante skaliert,
// damit eine Seite bis zum Rand reicht, und dann mit einer Mittenabtastung
// und zwei Ringen aus je zehn Abtastungen geglättet.
//
// Die Abtastung wird zwingend auf den Bildbereich begrenzt, nicht auf die
// Fläche, damit der schwarze Rand nicht in den Blur gerät.
internal const val BLUR_FILL_FRAGMENT = """
precision mediump float;
uniform sampler2D uTexSampler;
uniform vec2 uContent;
uniform vec2 uResolution;
varying vec2 vTexCoord;

const int RING_TAPS = 10;
const float TAU_PER_TAP = 0.6283185;

void main() {
  vec2 ext = uContent * 0.5;
  vec2 dist = abs(vTexCoord - 0.5);
  // Ein halber Pixel Sicherheitsabstand: direkt auf der Kante würde die
  // Interpolation den schwarzen Rand mit hereinziehen.
  vec2 inset = 0.5 / uResolution;
  vec2 lower = 0.5 - ext + inset;
  vec2 upper = 0.5 + ext - inset;

  // Innen bleibt das Bild unangetastet — das spart den Weichzeichner auf dem
  // weitaus größten Teil der Fläche.
  vec2 feather = 1.5 / uResolution;
  if (dist.x <= ext.x - feather.x && dist.y <= ext.y - feather.y) {
    gl_FragColor = texture2D(uTexSampler, vTexCoord);
    return;
  }

  float cover = min(uContent.x, uContent.y);
  vec2 base = 0.5 + (vTexCoord - 0.5) * cover;
  float radius = 0.045 * cover;

  vec4 blurred = texture2D(uTexSampler, clamp(base, lower, upper)) * 2.0;
  float weight = 2.0;
  for (int i = 0; i < RING_TAPS; i++) {
    float angle = float(i) * TAU_PER_TAP;
    vec2 dir = vec2(cos(angle), sin(angle));
    blurred += texture2D(uTexSampler, clamp(base + dir * radius, lower, upper));
    blurred += texture2D(uTexSampler, clamp(base + dir * radius * 0.5, lower, upper));
    weight += 2.0;
  }
  blurred /= weight;

  // Etwas abgedunkelt und entsättigt, damit der Hintergrund nicht mit dem
  // eigentlichen Bild um Aufmerksamkeit konkurriert.
  float grey = dot(blurred.rgb, vec3(0.299, 0.587, 0.114));
  blurred.rgb = mix(vec3(grey), blurred.rgb, 0.8) * 0.72;

  // Am Übergang weich mischen, sonst zeichnet sich die Bildkante als harte
  // Treppe ab. Der Vordergrund wird dabei innerhalb des Bildbereichs abgetastet.
  float inside = (1.0 - smoothstep(ext.x - feather.x, ext.x, dist.x)) *
                 (1.0 - smoothstep(ext.y - feather.y, ext.y, dist.y));
  vec4 sharp = texture2D(uTexSampler, clamp(vTexCoord, lower, upper));
  gl_FragColor = mix(blurred, sharp, inside);
}
"""
