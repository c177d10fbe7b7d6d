package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.ChunkRegistry;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.NameRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads chunks from a stream and passes them through a sequence of chunk states to a {@link ChunkListener}.
 */
public class ChunkLoader<DT, TI> {
    /**
     * Drives a state machine: each chunk either joins the current state or, when refused, flushes
     * it and selects the next state by its exact class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ChunkLoader.class);

    /** maps the type of a chunk to the factory of the state that handles it */
    private final Map<Class<?>, StepFactory> stateFactories = new HashMap<>();

    private ChunkListener<DT, TI> listener;

    /**
     * Constructor
     *
     * @param l
     *            the handler for the internally identified chunks
     */
    public ChunkLoader(final ChunkListener<DT, TI> l) {
        // Keys are exact classes, matching how createState looks them up; a chunk type with no
        // entry aborts loading.
        stateFactories.put(OperatorRecord.class, EndMarkerRule::new);
        stateFactories.put(ProjectRecord.class, TokenRule::new);
        stateFactories.put(ServiceAreaRecord.class, SingleLoggerChunkState::new);
        stateFactories.put(AlphaRecord.class, HeaderClusterChunkState::new);
        stateFactories.put(AlphaDayRecord.class, PairedChunkState::new);
        stateFactories.put(DeviceInfo.class, DeviceInfoChunkState::new);
        stateFactories.put(RepeaterRecord.class, PairRule::new);
        stateFactories.put(RepeaterDayRecord.class, ValueRule::new);
        stateFactories.put(LoggerInfoRecord.class, MeasurementChunkState::new);
        stateFactories.put(LoggerDataRecord.class, ElementRule::new);
        stateFactories.put(SoundRecord.class, SequenceRule::new);
        stateFactories.put(RawDataRecord.class, RawDataChunkState::new);
        stateFactories.put(UnitReference.class, SymbolRule::new);
        stateFactories.put(MeasurementLog.class, HistogramLoggerChunkState::new);
        stateFactories.put(InfoRecord.class, BlockRule::new);
        stateFactories.put(NameRecord.class, TerminalRule::new);

        this.listener = l;
    }


    /**
     *
     * Load all Chunks
     *
     * @param is the import source
     * @param strategy the date time type to retrieve the correct registry writer
     * @throws UnexpectedChunkException if something goes wrong
     * @throws IOException
     *             from the reader
     */
    public void load(final InputStream is, final DateTimeType<?, DT, TI> strategy)
            throws UnexpectedChunkException, IOException {
        // The whole stream is read into memory before any state runs.
        final List<Chunk<DT, TI>> chunks = ChunkRegistry.newReader(strategy).readChunks(is, null);

        LOG.info("Loading [{}] chunks", chunks.size());

        // The starting state; its first refusal triggers the first checkAllowed and state switch.
        ChunkState<DT, TI> state = new EmptyRule<>();

        Chunk<?, ?> lastChunk = null;

        final Iterator<Chunk<DT, TI>> it = chunks.iterator();

        // An empty list leaves newChunk null, so the first offer flushes the starting state and
        // the loop exits on the null path.
        Chunk<DT, TI> newChunk = it.hasNext() ? it.next() : null;

        try {
            // Loop invariant: newChunk is either accepted and the iterator advances, or refused
            // and the state changes without advancing, so the same chunk is offered again to the
            // new state, where it must be accepted as an initial type.
            do {
                boolean offered = state.offer(newChunk, listener);

                LOG.debug("Curr state [{}]; curr chunk [{}], accepted? [{}]", state.getClass().getSimpleName(), newChunk,
                        offered);

                if (offered) {
                    // memorize what was the last chunk
                    lastChunk = newChunk;

                    // pick the next from the list to cycle the state.
                    // when null is passed, the last state change is executed and the while terminates
                    newChunk = it.hasNext() ? it.next() : null;

                } else { // fail-fast: confirm that the current chunk was the expected one!
                    // Runs after the flush, so the listener has already received the finished
                    // group even when this throws.
                    state.checkAllowed(newChunk);

                    // create the next state and cycle chunk
                    if (newChunk != null) {
                        // The new state is expected to accept newChunk as one of its initial
                        // types; if it does not, the next pass flushes an empty queue.
                        state = createState(newChunk);
                    } else { // if no more chunks to process
                        break;
                    }
                }

            } while (true);
        } catch (final UnexpectedChunkException se) {
            // lastChunk is the last accepted chunk, which gives context for the failing one.
            LOG.warn("While previousChunk is [{}], encountered [{}]", lastChunk, se.getMessage());
            throw se;
        }

        // chunks were loaded and processed
        LOG.info("Loaded chunks stats: " + this.listener.getStats().toString());

        // log the message of the date time strategy, if any
        final String rangeMsg = strategy.getStrategy().getMessage();
        // Assumes getMessage never returns null; an empty message is not logged.
        if (!rangeMsg.isEmpty()) {
            LOG.info(rangeMsg);
        }
    }

    /**
     *
     * @return next state given the current chunk
     * @throws UnexpectedChunkException
     *             if no state can be created for the chunk
     */
    private ChunkState<DT, TI> createState(final Chunk<DT, TI> chunk) throws UnexpectedChunkException {
        // Exact class lookup; subclasses of a mapped type are not found.
        final StepFactory factory = stateFactories.get(chunk.getClass());
        if (factory == null) {
            throw new UnexpectedChunkException(chunk);
        }
        try {
            // Any construction failure is turned into an UnexpectedChunkException for the chunk,
            // and the cause is not kept.
            return factory.newInstance();
        } catch (final Exception e) {
            throw new UnexpectedChunkException(chunk);
        }
    }
}
