package unnamed

/** A source that a coroutine collects: a flow of values. */
typealias SuspendSource = kotlinx.coroutines.flow.Flow<Any?>
