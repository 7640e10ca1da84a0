package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.Size
import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * ROXOperator is a operator for ROX operations, and host the OpenGL Context for operations
 */
class RoxOperator @JvmOverloads constructor(
  /**
   * Reference to the [StateHandler]
   */
  val stateHandler: StateHandler,

  /**
   * If the Operation runs head less in background
   */
  val isHeadlessRenderer: Boolean = false
) : GlObject(), RoxOperation.Callback {

  interface Callback {
    /**
     * This will gets called when the result becomes dirty.
     */
    fun onResultDirty()
  }

  private var callback: Callback? = null
  /**
   * Set up a listener to get called as soon as the result has dirty
   */
  fun setCallback(callback: Callback?) {
    this.callback = callback
  }

  /**
   * This map contains all RoxOperation that can be used from this [RoxOperator]
   */
  private val instances = LinkedHashMap<Class<out RoxOperation>, RoxOperation>()

  /**
   * Calls [RoxOperation.releaseGlContext] on all instances
   * on the [GLThread]
   */
  override fun onRelease() {
    // GL resources may only be freed on the GL thread; off it, the release is queued, and it is
    // skipped when no GL render thread exists.
    if (Thread.currentThread() is GLThread) {
      instances.values.forEach { it.releaseGlContext() }
    } else {
      ThreadUtils.glRenderIfExists?.queueEvent {
        instances.values.forEach { it.releaseGlContext() }
      }
    }

    // This runs right away on the calling thread, so listeners may be unregistered before the
    // queued GL release has run.
    instances.values.forEach {
      it.onOperatorReleased()
      stateHandler.unregisterSettingsEventListener(it)
    }
  }

  /**
   * Registers all operations as settings event listeners again
   */
  override fun onRebound() {
    super.onRebound()
    instances.forEach { stateHandler.registerSettingsEventListener(it.value) }
  }

  /**
   * Triggers [RoxOperation.render] on the first operation
   *
   * @param isPreview is true if it is called for the editor
   */
  @WorkerThread
  fun render(isPreview: Boolean) {
    if (isPreview) {
      // Preview and export keep separate chains that share the same instances from the instances
      // map, so one operation can sit in both chains.
      this.first?.render(true) ?: throw RuntimeException("Operator can't render, because it has no Operations")
    } else {
      firstAtExport?.render(false) ?: throw RuntimeException("Operator can't render, because it has no Operations")
    }
  }

  /**
   * Here we create/get all needed RoxOperation and link them
   */
  private fun setOperations(
    @Size(min = 1) operations: Array<out Class<out RoxOperation>>,
    isForExport: Boolean
  ) {
    // Clear all current roxOperation links
    if (isForExport) {
      // The head and the links of the old instances are cleared, so add() appends after
      // lastAtExport() of the new head.
      firstAtExport = null
    } else {
      this.first = null
    }
    instances.values.forEach { if (isForExport) it.setNextExportOperation(null) else it.setNextOperation(null) }

    // link all Operations
    operations.forEach { operationType ->
      // try to get the instance or create a new
      val roxOperation = getOrCreateOperationInstance(operationType)
      // Order matters: the first class becomes the head and each later one is appended to the
      // current tail, so (A, B, C) renders A, then B, then C.
      add(roxOperation, isForExport)
    }
  }

  /**
   * Attach an instance to the StateObservers
   */
  private fun getOrCreateOperationInstance(
    type: Class<out RoxOperation>
  ): RoxOperation =
    instances[type] ?: type.newInstance().also {
      // Link stateHandler
      it.bindStateHandler(stateHandler)
      // Link callback
      it.setCallback(this)
      it.setHeadlessRendered(isHeadlessRenderer)
      // Registered once at creation; onRelease unregisters every instance and onRebound registers
      // them all again, so these two calls must stay paired.
      stateHandler.registerSettingsEventListener(it)
      // add to our private list
      instances[type] = it
    }


  /**
   * First operation of the chain.
   * This Operation will be used for preview
   */
  private var first: RoxOperation? = null

  /**
   * First operation of the chain.
   * This Operation will be used for export
   */
  private var firstAtExport: RoxOperation? = null

  /**
   * Set array of [RoxOperation] which sould be executed at preview
   *
   * @param operations type of [RoxOperation] to be executed
   */
  fun setOperations(@Size(min = 1) vararg operations: Class<out RoxOperation>) {
    setOperations(operations, false)
  }

  /**
   * Set array of [RoxOperation] which sould be executed at export
   *
   * @param operations type of [RoxOperation] to be executed
   */
  fun setExportOperations(@Size(min = 1) vararg operations: Class<out RoxOperation>) {
    setOperations(operations, true)
  }

  /**
   * Set array of [RoxOperation] which sould be executed at export
   *
   * @param operations type of [RoxOperation] to be executed
   */
  fun setExportOperationArray(
    @Size(min = 1) operations: Array<Class<out RoxOperation>>
  ) {
    setOperations(operations, true)
  }

  /**
   * Link to other Operation
   */
  private fun add(operation: RoxOperation, isExportOperation: Boolean) {
    if (isExportOperation) {
      // Link export operations
      firstAtExport?.also {
        it.lastAtExport().setNextExportOperation(operation)
      } ?: operation.also {
        firstAtExport = it
      }
    } else {
      // Link preview operations
      first?.also {
        it.last().setNextOperation(operation)
      } ?: operation.also {
        first = it
      }
    }
  }

  /**
   * Notifies the callback that the result is dirty
   */
  override fun onDirtyFlag(operation: RoxOperation) {
    // The reporting operation is ignored; any dirty operation marks the whole result dirty.
    callback?.onResultDirty()
  }
}
