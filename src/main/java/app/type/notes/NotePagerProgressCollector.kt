package app.type.notes

import androidx.activity.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector

// Scrubs the pager with a predictive back gesture in real time.
internal class NotePagerProgressCollector(
    private val state: NotePagerState,
    private val from: Int,
) : FlowCollector<BackEventCompat> {
    /**
     * Maps back progress (0 to 1) onto the pager, moving one page back at full progress. For
     * example, from = 1 and progress 0.4 give 0.6.
     */
    override suspend fun emit(value: BackEventCompat) {
        state.position.snapTo(from - value.progress)
    }
}
