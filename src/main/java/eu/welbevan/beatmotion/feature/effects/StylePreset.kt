package eu.welbevan.beatmotion.feature.effects

import eu.welbevan.beatmotion.R

/**
 * Ein benannter Stil-Preset: bindet die vorhandenen Einzelteile
 * ([ColorGrade]-Look, [TransitionStyle]-Übergänge, [KenBurnsStyle]-Bewegung,
 * [VisualEffect]-Stil, Tempo/Rhythmus) zu einem
 * aufeinander abgestimmten Gesamtlook.
 *
 * Ein Preset ist ein reines, unveränderliches Daten-Tupel; seine Abbildung auf
 * den Stil ist eine reine Funktion.
 *
 * [applyTo] überschreibt nur die fünf preset-gesteuerten Felder (Farbstil,
 * Übergang, Ken Burns, Effekt, Effektstärke); alle übrigen Felder bleiben unberührt.
 *
 * @property labelRes     Anzeigename des Presets.
 * @property group        die Gruppe für die Picker-Gruppierung.
 * @property hintRes      eine kurze Beschreibung des Presets.
 * @property grade        Farbstil-Look.
 * @property transition   Stil des Übergangs zwischen Segmenten.
 * @property kenBurns     Stil der Bewegung über jedes Foto.
 * @property effect       visueller Effekt.
 * @property effectIntensity Stärke des [effect].
 * @property pace         Tempo-Vorgabe, abgestimmt auf Farbe/Übergang/Stil.
 * @property shape        zeitliche Betonungsform.
 */
enum class StylePreset(
    val labelRes: Int,
    val group: PresetGroup,
    val hintRes: Int,
    val grade: ColorGrade,
    val transition: TransitionStyle,
    val kenBurns: KenBurnsStyle,
    val effect: VisualEffect,
    val effectIntensity: Float,
    val pace: Pace,
    val shape: List<Int>,
) {
    // — musikalisch —
    EDM_FESTIVAL(
        labelRes = R.string.preset_edm, group = PresetGroup.MUSIK, hintRes = R.string.preset_edm_hint,
        grade = ColorGrade.NEON, transition = TransitionStyle.ZOOM, kenBurns = KenBurnsStyle.KEINE,
        effect = VisualEffect.GLITCH, effectIntensity = 0.55f, pace = Pace.STAKKATO, shape = Shapes.GLEICHMAESSIG,
    ),
    /**
     * Presets without an effect carry 0.5f, the same as the StyleSettings default and the coerceTo
     * fallback, so applying them leaves the intensity at the middle value.
     */
    HOUSE(
        labelRes = R.string.preset_house, group = PresetGroup.MUSIK, hintRes = R.string.preset_house_hint,
        grade = ColorGrade.LEBENDIG, transition = TransitionStyle.BLENDE, kenBurns = KenBurnsStyle.ZOOM_HINEIN,
        effect = VisualEffect.KEINER, effectIntensity = 0.5f, pace = Pace.SCHNELL, shape = Shapes.GLEICHMAESSIG,
    ),
    /**
     * applyTo writes 0.35 into effectIntensity, but matches() skips that field, so a style that
     * later changes only the intensity still counts as POP.
     */
    POP(
        labelRes = R.string.preset_pop, group = PresetGroup.MUSIK, hintRes = R.string.preset_pop_hint,
        grade = ColorGrade.WARM, transition = TransitionStyle.SLIDE, kenBurns = KenBurnsStyle.ABWECHSELND,
        effect = VisualEffect.VIGNETTE, effectIntensity = 0.35f, pace = Pace.ZUEGIG, shape = Shapes.ATEM,
    ),
    /**
     * Pace and shape, here STAKKATO and SYNKOPE, are neither copied by applyTo nor compared by
     * matches(); StyleSettings has no field for them, so they exist only on the preset.
     */
    TRAP(
        labelRes = R.string.preset_trap, group = PresetGroup.MUSIK, hintRes = R.string.preset_trap_hint,
        grade = ColorGrade.KONTRAST, transition = TransitionStyle.HARTER_SCHNITT, kenBurns = KenBurnsStyle.KEINE,
        effect = VisualEffect.FARBSAUM, effectIntensity = 0.4f, pace = Pace.STAKKATO, shape = Shapes.SYNKOPE,
    ),
    RETRO_VHS(
        labelRes = R.string.preset_vhs, group = PresetGroup.MUSIK, hintRes = R.string.preset_vhs_hint,
        grade = ColorGrade.VINTAGE, transition = TransitionStyle.BLENDE, kenBurns = KenBurnsStyle.KEINE,
        effect = VisualEffect.SCANLINES, effectIntensity = 0.6f, pace = Pace.ZUEGIG, shape = Shapes.ATEM,
    ),
    BEWEGUNG(
        labelRes = R.string.preset_motion, group = PresetGroup.MUSIK, hintRes = R.string.preset_motion_hint,
        grade = ColorGrade.LEBENDIG, transition = TransitionStyle.ABWECHSELND, kenBurns = KenBurnsStyle.ABWECHSELND,
        effect = VisualEffect.KEINER, effectIntensity = 0.5f, pace = Pace.MITTEL, shape = Shapes.AUFBAU,
    ),

    // — inhaltsorientiert —
    CINEMATIC(
        labelRes = R.string.preset_cinematic, group = PresetGroup.INHALT, hintRes = R.string.preset_cinematic_hint,
        grade = ColorGrade.BLEACH, transition = TransitionStyle.BLENDE, kenBurns = KenBurnsStyle.ZOOM_HINEIN,
        effect = VisualEffect.VIGNETTE, effectIntensity = 0.45f, pace = Pace.LANG, shape = Shapes.GLEICHMAESSIG,
    ),
    VLOG(
        labelRes = R.string.preset_vlog, group = PresetGroup.INHALT, hintRes = R.string.preset_vlog_hint,
        grade = ColorGrade.LEBENDIG, transition = TransitionStyle.HARTER_SCHNITT, kenBurns = KenBurnsStyle.KEINE,
        effect = VisualEffect.KEINER, effectIntensity = 0.5f, pace = Pace.MITTEL, shape = Shapes.ATEM,
    ),
    /**
     * Grade, transition, Ken Burns and effect are the same as KLAR's, and all four equal the
     * StyleSettings defaults.
     */
    TUTORIAL(
        labelRes = R.string.preset_tutorial, group = PresetGroup.INHALT, hintRes = R.string.preset_tutorial_hint,
        grade = ColorGrade.KEINER, transition = TransitionStyle.HARTER_SCHNITT, kenBurns = KenBurnsStyle.KEINE,
        effect = VisualEffect.KEINER, effectIntensity = 0.5f, pace = Pace.LANG, shape = Shapes.GLEICHMAESSIG,
    ),
    REISE(
        labelRes = R.string.preset_travel, group = PresetGroup.INHALT, hintRes = R.string.preset_travel_hint,
        grade = ColorGrade.WARM, transition = TransitionStyle.SLIDE, kenBurns = KenBurnsStyle.SCHWENK,
        effect = VisualEffect.KEINER, effectIntensity = 0.5f, pace = Pace.RUHIG, shape = Shapes.AUFBAU,
    ),
    LIFESTYLE(
        labelRes = R.string.preset_lifestyle, group = PresetGroup.INHALT, hintRes = R.string.preset_lifestyle_hint,
        grade = ColorGrade.SONNENUNTERGANG, transition = TransitionStyle.BLENDE, kenBurns = KenBurnsStyle.ZOOM_HERAUS,
        effect = VisualEffect.LEUCHTEN, effectIntensity = 0.35f, pace = Pace.RUHIG, shape = Shapes.ATEM,
    ),
    /**
     * Its four matched fields equal TUTORIAL's, so matches() is true for both on the same style, a
     * default StyleSettings included. Only pace (MITTEL versus LANG) differs, and the style does
     * not store it. A search that takes the first matching entry returns TUTORIAL, which is
     * declared earlier.
     */
    KLAR(
        labelRes = R.string.preset_plain, group = PresetGroup.INHALT, hintRes = R.string.preset_plain_hint,
        grade = ColorGrade.KEINER, transition = TransitionStyle.HARTER_SCHNITT, kenBurns = KenBurnsStyle.KEINE,
        effect = VisualEffect.KEINER, effectIntensity = 0.5f, pace = Pace.MITTEL, shape = Shapes.GLEICHMAESSIG,
    ),

    // — stilisiert —
    RASTER(
        labelRes = R.string.preset_raster, group = PresetGroup.STILISIERT, hintRes = R.string.preset_raster_hint,
        grade = ColorGrade.KONTRAST, transition = TransitionStyle.ZOOM, kenBurns = KenBurnsStyle.KEINE,
        effect = VisualEffect.PIXEL, effectIntensity = 0.5f, pace = Pace.SCHNELL, shape = Shapes.SYNKOPE,
    ),
    NOIR(
        labelRes = R.string.preset_noir, group = PresetGroup.STILISIERT, hintRes = R.string.preset_noir_hint,
        grade = ColorGrade.NOIR, transition = TransitionStyle.BLENDE, kenBurns = KenBurnsStyle.ZOOM_HINEIN,
        effect = VisualEffect.KOERNUNG, effectIntensity = 0.55f, pace = Pace.LANG, shape = Shapes.GLEICHMAESSIG,
    ),
    /**
     * 0.65 is the highest intensity of any preset; every preset stays within 0..1, the range
     * coerceTo clamps to.
     */
    CYBERPUNK(
        labelRes = R.string.preset_cyberpunk, group = PresetGroup.STILISIERT, hintRes = R.string.preset_cyberpunk_hint,
        grade = ColorGrade.CYBERPUNK, transition = TransitionStyle.ZOOM, kenBurns = KenBurnsStyle.ABWECHSELND,
        effect = VisualEffect.FARBSAUM, effectIntensity = 0.65f, pace = Pace.SCHNELL, shape = Shapes.SYNKOPE,
    );

    /** Überschreibt alle fünf preset-gesteuerten Stil-Felder auf [style] (Rest unberührt). */
    fun applyTo(style: StyleSettings): StyleSettings = style.copy(
        grade = grade,
        transition = transition,
        kenBurns = kenBurns,
        effect = effect,
        effectIntensity = effectIntensity,
    )

    /** True, wenn Farbstil, Übergang, Ken Burns und Effekt von [style] diesem Preset entsprechen. */
    fun matches(style: StyleSettings): Boolean =
        style.grade == grade &&
            style.transition == transition &&
            style.kenBurns == kenBurns &&
            style.effect == effect

    /**
     * fromName compares against the constant name, not the label resource, so renaming an entry
     * such as RETRO_VHS makes stored names resolve to null; null or an unknown name also gives
     * null. grouped() keeps declaration order within each group, so moving an entry moves it in
     * the grouped list.
     */
    companion object {
        /** Untergrenze in Achteln (2/8 = 1/4). */
        val FLOOR_EIGHTHS = 2

        /** Preset-Lookup für einen persistierten Namen, oder null wenn keiner passt. */
        fun fromName(name: String?): StylePreset? = entries.firstOrNull { it.name == name }

        /** Alle Presets nach ihrer UI-Gruppe zusammengefasst, Deklarationsreihenfolge innerhalb jeder Gruppe. */
        fun grouped(): Map<PresetGroup, List<StylePreset>> = entries.groupBy { it.group }
    }
}
