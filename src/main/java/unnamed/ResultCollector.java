package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/** Stores the first value it is given in its box and aborts the collection. */
public final class ResultCollector implements FlowCollector<Object> {
    // Selects the behaviour of the merged class; 2 keeps the first value.
    public final int type;
    public final ResultBox box;

    public ResultCollector(int type, ResultBox box) {
        this.type = type;
        this.box = box;
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        box.value = value;
        throw new SuspendAbort(this);
    }
}
