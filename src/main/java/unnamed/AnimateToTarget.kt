/*
 * Moves the animatable to the target: it snaps when disabled, and otherwise animates using both
 * the interaction implied by the current value and the new one.
 */
package unnamed

private suspend fun animateToTarget(
    animatable: ValueAnimatable,
    target: DpValue,
    enabled: Boolean,
    viewModel: TouchDragDelegate,
    interaction: UserInteraction?
) {
    // Nothing to do when the animatable is already at the target.
    if (animatable.value == target) return
    if (!enabled) {
        animatable.snapTo(target)
        return
    }
    // The interaction that led to the current value is derived from that value.
    val fromInteraction: UserInteraction? = when (animatable.value) {
        viewModel.pressedValue -> PressedInteraction(0L)
        viewModel.hoveredValue -> HoveredInteraction()
        viewModel.focusedValue -> FocusedInteraction()
        viewModel.draggedValue -> DraggedInteraction()
        else -> null
    }
    animateWithInteraction(
        animatable,
        target,
        fromInteraction,
        interaction
    )
}
