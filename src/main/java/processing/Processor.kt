package processing

import kotlinx.coroutines.flow.Flow

typealias Processor = Flow<Any?>
