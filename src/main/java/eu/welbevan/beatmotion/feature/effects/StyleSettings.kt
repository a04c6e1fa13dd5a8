package eu.welbevan.beatmotion.feature.effects

/**
 * Alle wählbaren Look-Felder in einer Datenklasse. Per Default ist alles aus.
 * `gradePool` speist den Zufällig-Farbstil-Look, gewählt pro Abschnitt via [gradeAt];
 * `transitionPool` speist den Zufällig-Übergang via [transitionAt];
 * `effectPool` speist den Zufällig-Effekt via [effectAt].
 *
 * [coerceTo] beschränkt alle Felder (inklusive der Pools) auf das, was das Ziel
 * rendern kann.
 *
 * @property gradePool Pool für den Zufällig-Farbstil-Look (ohne [ColorGrade.KEINER]
 *   und ohne Zufallseinträge). Ist der Pool leer, fällt der Zufällig-Farbstil-Look
 *   auf [ColorGrade.KEINER] zurück.
 * @property transitionPool Pool für den Zufällig-Übergang (ohne Zufallseinträge und
 *   ohne Übergänge, die zwei Tracks benötigen). Ist der Pool leer, fällt jeder
 *   Übergang auf [TransitionStyle.HARTER_SCHNITT] zurück.
 * @property effectPool Pool für den Zufällig-Effekt (ohne [VisualEffect.KEINER]
 *   und ohne Zufallseinträge). Ist der Pool leer, fällt er auf [VisualEffect.KEINER] zurück.
 */
data class StyleSettings(
    val grade: ColorGrade = ColorGrade.KEINER,
    val transition: TransitionStyle = TransitionStyle.HARTER_SCHNITT,
    val kenBurns: KenBurnsStyle = KenBurnsStyle.KEINE,
    val effect: VisualEffect = VisualEffect.KEINER,
    /** Stärke des [effect]. */
    val effectIntensity: Float = 0.5f,
    /** Overlays; standardmäßig leer. */
    val overlays: List<OverlaySpec> = emptyList(),
    /** Seed für die Zufallsauswahl aus den Pools. */
    val varietySeed: Int = 0,
    val gradePool: List<ColorGrade> = emptyList(),
    val transitionPool: List<TransitionStyle> = emptyList(),
    val effectPool: List<VisualEffect> = emptyList(),
) {

    /**
     * Diesen Stil auf das beschränken, was das Ziel rendern kann.
     * Nicht verfügbare Farbstile/Übergänge/Effekte werden durch
     * [ColorGrade.KEINER]/[TransitionStyle.HARTER_SCHNITT]/[VisualEffect.KEINER]
     * ersetzt; ohne Ken-Burns-Unterstützung wird [KenBurnsStyle.KEINE] gesetzt;
     * Overlays werden auf [maxOverlays] gekappt; die Pools werden aus den
     * verfügbaren Listen neu aufgebaut.
     */
    fun coerceTo(
        availableGrades: List<ColorGrade>,
        availableTransitions: List<TransitionStyle>,
        maxOverlays: Int,
        allowsKenBurns: Boolean = true,
        availableEffects: List<VisualEffect> = listOf(VisualEffect.KEINER),
        allowsIntensity: Boolean = true,
    ): StyleSettings {
        // A variety grade survives when the target lists it; its picks then come from the rebuilt
        // gradePool.
        val grade = if (grade in availableGrades) grade else ColorGrade.KEINER
        val transition = if (transition in availableTransitions) transition else TransitionStyle.HARTER_SCHNITT
        val kenBurns = if (allowsKenBurns) kenBurns else KenBurnsStyle.KEINE
        val effect = if (effect in availableEffects) effect else VisualEffect.KEINER
        // Ohne einstellbare Stärke gilt der mittlere Standardwert.
        val effectIntensity = if (allowsIntensity) effectIntensity.coerceIn(0f, 1f) else 0.5f
        // take() throws on a negative count; coercing to 0 turns a negative limit into an empty
        // list.
        val overlays = overlays.take(maxOverlays.coerceAtLeast(0))
        // The pools are rebuilt from the available lists rather than filtered from the current
        // pools, so earlier pool content is replaced. Dropping KEINER and variety entries means a
        // variety pick never lands on "none" or on another variety value.
        val gradePool = availableGrades.filter { it != ColorGrade.KEINER && !it.isVariety }
        // A variety transition therefore never resolves to one that needs two tracks; a fixed
        // transition that needs them stays if it is available.
        val transitionPool = availableTransitions.filter { !it.isVariety && !it.needsTwoTracks }
        val effectPool = availableEffects.filter { it != VisualEffect.KEINER && !it.isVariety }
        // The seed is kept, so with the same available lists each section gets the same pick as
        // before coercion.
        return copy(
            grade = grade,
            transition = transition,
            kenBurns = kenBurns,
            effect = effect,
            effectIntensity = effectIntensity,
            overlays = overlays,
            gradePool = gradePool,
            transitionPool = transitionPool,
            effectPool = effectPool,
        )
    }

    /**
     * Der für Abschnitt [index] angewandte Effekt. Im Zufallsmodus wird er
     * deterministisch aus [effectPool] gewählt. Leerer Pool ⇒ [VisualEffect.KEINER].
     */
    fun effectAt(index: Int): VisualEffect = if (effect.isVariety) {
        StyleVariety.pick(effectPool, varietySeed, index) ?: VisualEffect.KEINER
    } else {
        effect
    }

    /** Der für Abschnitt [index] angewandte Farbstil. Leerer Pool ⇒ [ColorGrade.KEINER]. */
    fun gradeAt(index: Int): ColorGrade = if (grade.isVariety) {
        StyleVariety.pick(gradePool, varietySeed, index) ?: ColorGrade.KEINER
    } else {
        grade
    }

    /** Der Übergang für Abschnitt [index]. Leerer Pool ⇒ [TransitionStyle.HARTER_SCHNITT]. */
    fun transitionAt(index: Int): TransitionStyle = if (transition.isVariety) {
        // The fallback equals the field default, so an empty pool behaves like an unset
        // transition.
        StyleVariety.pick(transitionPool, varietySeed, index) ?: TransitionStyle.HARTER_SCHNITT
    } else {
        transition
    }
}
