package app.flow

import kotlinx.coroutines.flow.FlowCollector

internal class FirstDifferentEmitter {
    /** Emits the first value that differs from [States.initial], or [States.initial] when none does. */
    suspend fun emitFirstDifferent(collector: FlowCollector<State>, values: Array<State>) {
        val current = States.initial

        for (value in values) {
            if (value != current) {
                collector.emit(value)
                return
            }
        }
        // Reached when values is empty or every entry equals initial, so exactly one value is
        // emitted.
        collector.emit(current)
    }
}
