package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.RequestResult
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * One step of a [RoxOperator] chain. The operator makes each operation with its no-arg constructor,
 * binds the [StateHandler] and links the steps into a preview chain ([setNextOperation]) and an
 * export chain ([setNextExportOperation]); one instance can stand in both. [render] on the head
 * asks the last step of the chain for a result, and each step pulls its input from the step before
 * it ([requestSource]): the preview chain for a preview request, the export chain otherwise.
 */
abstract class RoxOperation : GlObject(), StateHandlerBindable {

    /**
     * Set by the operator before any render. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var stateHandler: StateHandler

    interface Callback {
        /**
         * Called when the result of [operation] has changed and should be rendered again.
         */
        fun onDirtyFlag(operation: RoxOperation)
    }

    /**
     * Without a callback, dirty flags are dropped.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * True if the operator renders in the background, without a preview display.
     */
    protected var isHeadlessRendered = false
        private set

    fun setHeadlessRendered(isHeadlessRendered: Boolean) {
        this.isHeadlessRendered = isHeadlessRendered
    }

    /**
     * False if the result of this operation can't be kept beyond the frame it was made for.
     */
    var canCache = true

    /**
     * The memory this operation needs, as a factor of one texture of the requested size.
     */
    open fun getEstimatedMemoryConsumptionFactor(): Float = 1f

    /**
     * The display density of the app, for sizes given in density-independent pixels.
     */
    val uiDensity: Float
        get() = PESDK.getAppResource().displayMetrics.density

    /**
     * Set by [flagAsIncomplete] while this operation renders, cleared when the next render starts.
     */
    var isIncomplete = false
        /**
         * Only flagAsIncomplete sets it, and requestResult clears it.
         */
        private set

    /**
     * Each chain is linked both ways: next links find the tail, and previous links let each step
     * pull its source.
     */
    private var nextOperation: RoxOperation? = null
    private var previousOperation: RoxOperation? = null
    private var nextExportOperation: RoxOperation? = null
    private var previousExportOperation: RoxOperation? = null

    /**
     * Marks the result as changed and tells the callback, so that a new frame is rendered.
     */
    open fun flagAsDirty() {
        callback?.onDirtyFlag(this)
    }

    /**
     * Marks the current result as not final (e.g. the source is still loading): the result of this
     * render reports `isComplete == false`, and so does every step that pulled it.
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    /**
     * Links [operation] behind this one in the preview chain (null unlinks); the old next
     * operation loses its link back to this one.
     */
    fun setNextOperation(operation: RoxOperation?) {
        // The old next operation is unlinked first, so it no longer points back here.
        nextOperation?.previousOperation = null
        nextOperation = operation
        operation?.previousOperation = this
    }

    /**
     * Links [operation] behind this one in the export chain (null unlinks).
     */
    fun setNextExportOperation(operation: RoxOperation?) {
        nextExportOperation?.previousExportOperation = null
        nextExportOperation = operation
        operation?.previousExportOperation = this
    }

    /**
     * The last operation of the preview chain that starts here.
     */
    fun last(): RoxOperation {
        var operation = this
        // Follows next links until none is left. A chain that loops back never returns.
        while (true) operation = operation.nextOperation ?: return operation
    }

    /**
     * The last operation of the export chain that starts here.
     */
    fun lastAtExport(): RoxOperation {
        var operation = this
        while (true) operation = operation.nextExportOperation ?: return operation
    }

    /**
     * Renders one frame of the chain that starts here: the last operation of the preview chain
     * ([isPreview]) or of the export chain is asked for its result, and pulls the steps before it.
     * Call it on the GL thread.
     */
    fun render(isPreview: Boolean) {
        // The request and the tail result are pooled; both are recycled once the frame is done.
        val request = Request.obtain()
        request.setIsPreviewMode(isPreview)
        (if (isPreview) last() else lastAtExport()).requestResult(request).recycle()
        request.recycle()
    }

    /**
     * Renders this operation for [requested]. The returned result is pooled: recycle it after use.
     */
    fun requestResult(requested: Requested): RequestResult {
        // Cleared before doRequest, so a flag from an earlier frame does not carry over.
        isIncomplete = false
        val result = RequestResult.obtain()
        doRequest(requested, result)
        // Read after doRequest, so flags set by sources pulled during it count.
        result.isComplete = !isIncomplete
        return result
    }

    /**
     * Puts the result of this operation for [requested] into [result].
     */
    protected abstract fun doRequest(requested: Requested, result: RequestResult)

    /**
     * The result of the operation before this one for [requested] (the preview chain for a preview
     * request, the export chain otherwise), or null if this operation is the first. An incomplete
     * source makes this operation incomplete too. Recycle the result after use.
     */
    protected fun requestSource(requested: Requested): RequestResult? {
        // The chain is picked by the request's preview flag. The first operation of a chain has no
        // source.
        val source = (if (requested.isPreviewMode) previousOperation else previousExportOperation) ?: return null
        return source.requestResult(requested).also {
            // Incompleteness passes on one step per pull, so it reaches the tail's result.
            if (!it.isComplete) flagAsIncomplete()
        }
    }

    /**
     * Called when the operator is released, on the thread that released it; the GL resources are
     * released apart from this, through [releaseGlContext] on the GL thread.
     */
    open fun onOperatorReleased() {}
}
