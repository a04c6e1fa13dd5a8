package eu.welbevan.beatmotion.feature.effects

// Gemeinsamer Kopf aller Fragment-Shader: Uniforms, Texturkoordinate und rand().
internal const val FRAGMENT_HEADER = """
precision mediump float;
uniform sampler2D uTexSampler;
uniform float uIntensity;
uniform float uTime;
uniform vec2 uResolution;
varying vec2 vTexCoord;

// Deterministisches Rauschen — kein echter Zufall, damit Vorschau und Export
// dasselbe zeigen.
float rand(vec2 seed) {
  return fract(sin(dot(seed, vec2(12.9898, 78.233))) * 43758.5453);
}
"""

// Reicht die Position des vollflächigen Quads durch und leitet daraus die
// Texturkoordinate für das Fragment-Programm ab.
internal const val VERTEX_SHADER = """
attribute vec4 aFramePosition;
varying vec2 vTexCoord;
void main() {
  gl_Position = aFramePosition;
  vTexCoord = aFramePosition.xy * 0.5 + 0.5;
}
"""
