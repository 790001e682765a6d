/*
 * Runs one backend code-completion session for an RpcCompletionRequest and streams its results as
 * RpcCompletionResponseEvent values. start finds the request's editor and checks its version, then
 * prepares completion parameters by inserting a dummy identifier and resolving any injected file.
 * It then launches advertisement and contributor coroutines in the session scope. Contributor
 * results are batched, registered in itemStorage, ordered by the lookup arranger and sent as
 * NewItems; once that stream ends, CompletionItemsFinished is sent and prefix updates produce
 * NewArrangement events. When the scope's job completes, registered handlers dispose the process
 * and injected offsets, send CompletionFinished and close the response channel.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.completion.BaseCompletionLookupArranger
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionInitializationUtil
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.OffsetsInFile
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.injected.editor.DocumentWindow
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.readAndEdtWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.completion.common.protocol.RpcCompletionArrangement
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionItemWeight
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcCompletionStat
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.platform.completion.common.protocol.toRpc
import com.intellij.platform.util.coroutines.flow.debounceBatch
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.indexing.DumbModeAccessType
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * editor is set in start, and process and arranger in prepareCompletion, so members that read them
 * (duringCompletion, completeItemSync, prefixChanged) depend on responseFlow having passed those
 * steps.
 */
internal class BackendCompletionSessionImpl(
  override val request: RpcCompletionRequest,
  private val scope: CoroutineScope,
  internal val project: Project
) : BackendCompletionSession {
  /**
   * Created in prepareCompletion with the editor, offsets, response channel and this session, and
   * disposed when the scope's job completes.
   */
  private lateinit var process: BackendCompletionProcess
  /**
   * Built over process; keeps every result passed to prepareArrangement, so each arrangement
   * covers all items seen so far.
   */
  private lateinit var arranger: BaseCompletionLookupArranger

  internal lateinit var editor: Editor
  /**
   * All events of the session go here; its flow is what responseFlow returns, and it is closed by
   * the job completion handler in start.
   */
  private val responseChannel: ResponseChannel = ResponseChannel(request)

  /**
   * Maps RpcCompletionItemId to results; filled in scheduleSendingRpc and read by
   * prepareArrangement, completeItem and findCompletionResult.
   */
  internal val itemStorage: ItemStorage = ItemStorage()

  /**
   * Written by the completion handler of the sending job and read by prefixChanged on another
   * thread; prefix updates arriving while it is false are dropped.
   */
  @Volatile
  private var completionItemsFinished: Boolean = false

  // Prefix typed after the completion items have finished.
  // Becomes null once truncated past its start and stays null from then on.
  private val additionalPrefixRef = AtomicReference("")

  val isActive: Boolean get() = scope.isActive

  /**
   * editor must be assigned before prepareCompletion, which reads this.editor. If no editor is
   * found or preparation returns null, a one-shot failure flow is returned instead of the channel
   * flow.
   */
  private suspend fun start(): Flow<RpcCompletionResponseEvent> {
    bcLogger.info("Starting backend completion session for request: $request")
    val editor = findEditorAndEnsureVersion() ?: return completionFailed()
    this.editor = editor
    // Runs however the session job ends (normally, stop or cancel); the finally closes the channel
    // even if sending throws.
    scope.coroutineContext.job.invokeOnCompletion {
      try {
        responseChannel.send(RpcCompletionResponseEvent.CompletionFinished)
      }
      finally {
        RpcCompletionStat.dumpToStdout()
        responseChannel.close()
      }
    }

    val (parameters, context) = prepareCompletion() ?: return completionFailed()

    // Both launched coroutines need parameters, so they start only after prepareCompletion and run
    // concurrently.
    scheduleAdvertisement(parameters)
    val completionItems = scheduleCompletionContributors(context, parameters)

    scheduleSendingRpc(completionItems)
    return responseChannel.flow()
  }

  /**
   * Results are grouped with a 50 ms debounceBatch, so one NewItems event can carry several items
   * with one arrangement. Conversion, registration and arrangement share one read action.
   */
  private fun scheduleSendingRpc(completionItems: Flow<CompletionResult>) {
    completionItems
      .debounceBatch(50.milliseconds)
      .onEach { completionResultChunk ->
        val rpcEvent = readAction {
          val rpcCompletionItems = completionResultChunk.map { it.toRpc() }
          // zip pairs each result with its converted item by position; both lists come from the
          // same chunk, so their lengths match.
          for ((completionResult, rpcCompletionItem) in completionResultChunk.zip(rpcCompletionItems)) {
            itemStorage.register(completionResult, rpcCompletionItem)
          }
          // Must follow registration, since prepareArrangement resolves arranged elements to ids
          // through itemStorage and logs an error for any unknown one.
          val arrangement = prepareArrangement(completionResultChunk)
          RpcCompletionResponseEvent.NewItems(rpcCompletionItems, arrangement)
        }
        responseChannel.send(rpcEvent)
      }
      .launchIn(scope)
      .invokeOnCompletion {
        completionItemsFinished = true
        responseChannel.send(RpcCompletionResponseEvent.CompletionItemsFinished)
      }
  }

  /**
   * Adds the new results to the arranger, then reports the arranger's order as weights equal to
   * list positions. Example: arranged [a, b] with ids 7 and 3 gives weights (7,0),(3,1); if
   * storage holds {7,3,9}, nonMatchedIds is [9]; startMatches keeps the arranged ids whose stored
   * result is a start match.
   */
  @RequiresReadLock
  private fun prepareArrangement(
    newCompletionResults: List<CompletionResult>,
  ): RpcCompletionArrangement {
    for (completionResult in newCompletionResults) {
      arranger.addElement(completionResult)
    }

    // Only the first component, the ordered element list, is used.
    val items = arranger.arrangeItems().first

    val weights: List<RpcCompletionItemWeight> = items.mapIndexedNotNull { index, lookupElement ->
      val id = itemStorage.getId(lookupElement)
      if (id == null) {
        bcLogger.error("Id is not found for lookupElement: $lookupElement")
        return@mapIndexedNotNull null
      }
      RpcCompletionItemWeight(id, index)
    }

    val matchedIds: Set<RpcCompletionItemId> = weights.mapTo(mutableSetOf()){ it.id }

    val nonMatchedIds = (itemStorage.getAllIds() - matchedIds).toList()

    val startMatches = matchedIds.filter { itemStorage.get(it)!!.isStartMatch }

    return RpcCompletionArrangement(weights, nonMatchedIds, startMatches)
  }

  /**
   * The unlimited buffer means sending never suspends; consumeAsFlow allows a single collector,
   * which is scheduleSendingRpc.
   */
  private fun scheduleCompletionContributors(
    initContext: CompletionInitializationContext,
    parameters: CompletionParameters,
  ): Flow<CompletionResult> {
    val completionResultChannel = Channel<CompletionResult>(Channel.UNLIMITED)
    scope.launch(CoroutineName("Completion contributors")) {
      runCompletionContributors(completionResultChannel, this@BackendCompletionSessionImpl, initContext, parameters)
    }
    return completionResultChannel.consumeAsFlow()
  }

  private fun scheduleAdvertisement(parameters: CompletionParameters) {
    // scheduleAdvertising requires the read lock, hence the read action inside the coroutine.
    scope.launch(CoroutineName("Completion advertisements")) {
      readAction {
        scheduleAdvertising(parameters)
      }
    }
  }

  /**
   * Cancels the whole session if the completion position is no longer valid. Otherwise it may
   * compute the replacement offset from the reference at the selection end, then lets each
   * language contributor adjust the context, checking for cancellation between contributors.
   */
  @RequiresReadLock
  internal fun duringCompletion(initContext: CompletionInitializationContext, parameters: CompletionParameters) {
    if (!parameters.position.isValid) {
      scope.cancel("position is invalid")
      return
    }

    ProgressManager.checkCanceled()

    val document = initContext.editor.document

    // Skipped when the identifier end offset was already changed in the offset map, so an explicit
    // value is not replaced by the reference-based one.
    if (!initContext.offsetMap.wasModified(CompletionInitializationContext.IDENTIFIER_END_OFFSET)) {
      try {
        val selectionEndOffset = initContext.selectionEndOffset
        val reference = TargetElementUtil.findReference(editor, selectionEndOffset)
        if (reference != null) {
          val replacementOffset = CompletionProgressIndicator.findReplacementOffset(selectionEndOffset, reference)

          // An offset past the document end is logged with document state and dropped; only
          // in-range offsets are stored.
          if (replacementOffset > document.textLength) {
            bcLogger.error(
              "Invalid replacementOffset: " + replacementOffset + " returned by reference " + reference + " of " + reference.javaClass +
              "\ndoc=" + document + "\ndoc actual=" + (document === initContext.file.viewProvider.document) +
              "\ndoc committed=" + PsiDocumentManager.getInstance(project).isCommitted(document) +
              "\n"
            )
          }
          else {
            initContext.replacementOffset = replacementOffset
          }
        }
      }
      catch (ignored: IndexNotReadyException) {
      }
    }

    DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode {
      for (contributor in CompletionContributor.forLanguageHonorDumbness(initContext.positionLanguage, project)) {
        ProgressManager.checkCanceled()
        contributor.duringCompletion(initContext)
      }
    }

    // For an injected fragment, offsets are mapped to the top-level host file and kept on the
    // process; completeItemSync later passes them as hostOffsets.
    if (document is DocumentWindow) {
      (parameters.process as BackendCompletionProcess).myHostOffsets =
        OffsetsInFile(initContext.file, initContext.offsetMap).toTopLevelFile()
    }
  }

  /**
   * Builds the initialization context on the EDT from the primary caret, invocation count and
   * completion type. It then creates process and arranger, inserts the dummy identifier to get
   * offsets in the file copy, and builds parameters in a read action. Returns null if the original
   * or the copy file is invalid.
   */
  internal suspend fun prepareCompletion(): Pair<CompletionParameters, CompletionInitializationContext>? {
    val context = withContext(Dispatchers.EDT) {
      CompletionInitializationUtil.createCompletionInitializationContext(
        project, editor, editor.caretModel.primaryCaret,
        request.invocationCount, request.completionType
      )
    }
    val hostOffsets = context.hostOffsets
    val offsetMap = context.offsetMap
    process = BackendCompletionProcess(editor, hostOffsets, offsetMap, responseChannel, this)

    // Disposal is deferred to job completion so the process lives as long as the session.
    disposeOnCompletion { process.dispose() }

    arranger = BaseCompletionLookupArranger(process)

    // insertDummyIdentifier runs under read access; the returned supplier applies its update
    // inside a write action.
    val hostCopyOffsets: OffsetsInFile = readAndEdtWriteAction {
      val supplier = CompletionInitializationUtil.insertDummyIdentifier(context, process)
      writeAction {
        supplier.ensureUpdatedAndGetNewOffsets()
      }
    }

    val parameters = readAction {
      if (!context.file.isValid) {
        return@readAction null
      }
      if (!hostCopyOffsets.file.isValid) {
        return@readAction null
      }

      // Switches to the injected file at the copy offsets if there is one; its offsets are
      // disposed with the session.
      val file = CompletionInitializationUtil.toInjectedIfAny(context.file, hostCopyOffsets)
      disposeOnCompletion(file.offsets)

      CompletionInitializationUtil.createCompletionParameters(context, process, file)
    } ?: return null

    // Stored on the process before any contributor coroutine is launched.
    process.parameters = parameters

    return parameters to context
  }

  private fun disposeOnCompletion(disposable: Disposable) {
    scope.coroutineContext.job.invokeOnCompletion {
      Disposer.dispose(disposable)
    }
  }

  /**
   * Returns null if no editor matches the request's editor id, or if its synchronizer is missing
   * or reports a different version; `!= true` treats a missing synchronizer as a mismatch.
   */
  private fun findEditorAndEnsureVersion(): Editor? {
    val editor = findEditor()
    if (editor == null) {
      bcLogger.info("Editor is not found for request: $request")
      return null
    }
    val expectedVersion = request.startingEditorVersion
    if (BackendEditorHost.synchronizerForSession(editor)?.isVersionEqualTo(expectedVersion) != true) {
      bcLogger.info("Editor version is not equal to starting version for request: $request. " +
                    "ExpectedVersion: $expectedVersion. " +
                    "Actual version: ${BackendEditorHost.synchronizerForSession(editor)?.version?.caretModelVersion ?: "-1"}")
      return null
    }
    return editor
  }

  @RequiresReadLock
  private fun scheduleAdvertising(parameters: CompletionParameters) {
    // Each non-null advertisement from the contributors for these parameters is registered on the
    // response channel; null results are skipped.
    DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode {
      for (contributor in CompletionContributor.forParameters(parameters)) {
        val advertisement = contributor.advertise(parameters) ?: continue
        registerAdvertisement(responseChannel, advertisement, null, request)
      }
    }
  }

  private fun completionFailed(): Flow<RpcCompletionResponseEvent> = flow { emitCompletionFailure() }

  /**
   * start runs inside scope, so its launches and handlers belong to the session job; await
   * rethrows its failure or cancellation.
   */
  override suspend fun responseFlow(): Flow<RpcCompletionResponseEvent> =
    scope.async { start() }.await()

  /**
   * An unknown id is logged and ignored. The item is applied on the EDT, and join makes the caller
   * wait until that finishes.
   */
  override suspend fun completeItem(lookupElementID: RpcCompletionItemId, completionChar: Char, itemPattern: String, prefixLength: Int) {
    scope.launch {
      bcLogger.info("completeItem: lookupElementID=$lookupElementID, completionChar=$completionChar. request=$request")
      val result = itemStorage.get(lookupElementID) ?: run {
        bcLogger.info("completeItem: CompletionResult is not found for id: $lookupElementID")
        return@launch
      }
      withContext(Dispatchers.EDT) {
        completeItemSync(result.lookupElement, completionChar, itemPattern, prefixLength)
      }
    }.join()
  }

  /** @see com.intellij.codeInsight.completion.CodeCompletionHandlerBase.handleCompletionElementSelected */
  override fun completeItemSync(lookupElement: LookupElement, completionChar: Char, itemPattern: String, prefixLength: Int) {
    // Everything runs as one command. Documents are committed first if the element requires it,
    // then every stored lookup element, the offset map and host offsets are handed to the
    // selection handler.
    CommandProcessor.getInstance().executeCommand(project, Runnable {
      if (lookupElement.requiresCommittedDocuments()) {
        bcLogger.info("completeItem: commit all documents")
        PsiDocumentManager.getInstance(project).commitAllDocuments()
      }
      val handler = CodeCompletionHandlerBase.createHandler(request.completionType)

      val items = itemStorage.getAllLookupElements()
      val offsetMap = process.offsetMap
      val hostOffsets = process.myHostOffsets
      // The identifier end offset from the offset map serves as the initial offset.
      val initialOffset = offsetMap.getOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET)

      bcLogger.info("completeItem: handleCompletionElementSelected")
      handler.handleCompletionElementSelected(
        lookupElement, items, completionChar,
        offsetMap, hostOffsets, editor,
        initialOffset
      )
    }, null, "remdev-completion")
  }

  override fun stop() {
    bcLogger.info("Stopping backend completion session for request: $request")
    // Cancelling the scope triggers the job completion handlers registered in start and
    // disposeOnCompletion.
    scope.cancel("Completion stopped")
  }

  override fun findCompletionResult(id: RpcCompletionItemId): CompletionResult? {
    return itemStorage.get(id)
  }

  /**
   * Ignored until items finish. Example: "ab" then Truncate gives "a"; Append of 'c' gives "ac".
   * While the result is null nothing is sent; otherwise the arranger receives the whole extra
   * prefix on the EDT.
   */
  override fun prefixChanged(update: RpcPrefixUpdate) {
    if (!completionItemsFinished) return
    val additionalPrefix = when (update) {
      is RpcPrefixUpdate.Append -> additionalPrefixRef.updateAndGet { cur -> cur?.let { it + update.char.toString() } }
      RpcPrefixUpdate.Truncate -> additionalPrefixRef.updateAndGet { cur ->
        if (cur.isNullOrEmpty()) null else cur.dropLast(1) 
      }
    }
    if (additionalPrefix == null) return
    scope.launch(Dispatchers.EDT) {
      arranger.prefixChanged(additionalPrefix)
      // An empty list adds no new items and only recomputes the order under the new prefix.
      val arrangement = prepareArrangement(listOf())
      responseChannel.send(RpcCompletionResponseEvent.NewArrangement(arrangement))
    }
  }

  private fun findEditor(): Editor? {
    return findEditorOrNull(request.editorId)
  }
}
