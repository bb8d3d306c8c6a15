/*
 * Drives PriorityMatrixLoader through static calls. refresh loads a matrix for the app context,
 * buildMatrixKey derives a lookup key from a search, and findPriorityEntries and getConfig read
 * entries and per-model tables. The first test points the host property at an unreachable loopback
 * port and checks lookups against the bundled data. It then starts a stub server, refreshes again
 * and polls until model spectro appears. The second test plants a truncated JSON file as the
 * updated copy and checks that model 4.0 is still found. The host property is set before each
 * refresh.
 */
package com.welnemex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptHost;
import com.welnemex.color.BatchColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;

/** The match priority matrix: the bundled asset, its lookup rules, and the newer copy from the CDN. */
@RunWith(RobolectricTestRunner.class)
public class PriorityMatrixLoaderTest {

    /**
     * Builds a search whose term is an instrument descriptor reporting nativeModel, or a plain
     * search term when nativeModel is null. Both kinds of term give no Lab colour and no batched
     * readings.
     */
    private static ProductSearch searchFrom(String nativeModel, String measurementBatch) {
        ProductSearch search = new ProductSearch();
        search.setMeasurementConditionBatch(measurementBatch);
        search.setColorSearchTerm(nativeModel == null ? new ColorSearchTerm() {
            @Override
            public LabColor getAdjustedLabColor() {
                return null;
            }

            @Override
            public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer) {
                return Collections.emptyList();
            }
        } : new ColorInstrumentSearchDescriptor() {
            @Override
            public String getNativeModel() {
                return nativeModel;
            }

            @Override
            public LabColor getAdjustedLabColor() {
                return null;
            }

            @Override
            public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer) {
                return Collections.emptyList();
            }
        });
        return search;
    }

    /**
     * A reading with a fixed mid-grey Lab, so the lookups here vary only its batch and model.
     */
    private static BatchedLabColor reading(String batch, String model) {
        return new BatchColor(batch, model, new Lab(50, 0, 0, Illuminants.D50, Observer.TWO_DEGREE));
    }

    @Test
    public void bundledMatrixIsLookedUpByModelAndBatchAndReplacedByTheNewerServerCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // no update reachable: the bundled asset is read
        System.setProperty(PriorityMatrixLoader.MATRIX_HOST_PROPERTY, "http://127.0.0.1:9/");
        PriorityMatrixLoader.refresh(context);
        JavaScriptHost.idle(500);

        ProductSearch search = searchFrom("4.0", null);
        // The key is the native model alone, or the model, an underscore and the batch when a
        // measurement batch is set. A search without a native model gives an empty key.
        assertEquals("4.0", PriorityMatrixLoader.buildMatrixKey(search));
        assertEquals("4.0_cond-a", PriorityMatrixLoader.buildMatrixKey(searchFrom("4.0", "cond-a")));
        assertEquals("", PriorityMatrixLoader.buildMatrixKey(searchFrom(null, null)));

        // Batch cm-2 on model 4.0 has two entries and an unknown batch gives an empty list. A
        // search with no native model gives null rather than an empty list.
        List<PriorityEntry> entries = PriorityMatrixLoader.findPriorityEntries(context, search, reading("cm-2", "4.0"));
        assertEquals(2, entries.size());
        assertTrue(PriorityMatrixLoader.findPriorityEntries(context, search, reading("cm-9", "4.0")).isEmpty());
        assertNull(PriorityMatrixLoader.findPriorityEntries(context, searchFrom(null, null), reading("cm-2", "4.0")));

        // findPriority takes the reading's model and batch, then the candidate's. It gives 1 for
        // the same pairing, 2 against spectro batch sp-1, and null when the pairing is absent.
        PriorityTable table = PriorityMatrixLoader.getConfig(context, "4.0");
        assertEquals(1f, table.findPriority("4.0", "cm-2", "4.0", "cm-2"), 0);
        assertEquals(2f, table.findPriority("4.0", "cm-2", "spectro", "sp-1"), 0);
        assertNull(table.findPriority("4.0", "cm-2", "spectro", "sp-9"));
        // The bundled data has no table for spectro, and the server copy below supplies one.
        assertNull(PriorityMatrixLoader.getConfig(context, "spectro"));

        // Serves the newer matrix, and the finally block stops the server even when an assertion
        // fails.
        StubServer server = StubServer.start();
        try {
            PriorityMatrixLoader.refresh(context);
            // Polls every 50 ms for up to 10 seconds until a table for spectro is served.
            long deadline = System.currentTimeMillis() + 10_000;
            while (PriorityMatrixLoader.getConfig(context, "spectro") == null && System.currentTimeMillis() < deadline) {
                JavaScriptHost.idle(50);
            }
            assertNotNull(PriorityMatrixLoader.getConfig(context, "spectro"));
            // The same pairing read from the spectro side also gives 2.
            assertEquals(2f, PriorityMatrixLoader.getConfig(context, "spectro").findPriority("spectro", "sp-1", "4.0", "cm-2"), 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void corruptDownloadedMatrixLeavesTheBundledOneInUse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A cut-off JSON document written where the downloaded matrix is kept.
        Files.write(new File(context.getFilesDir(), "match_priority_matrix_updated.json").toPath(),
                "{\"v1\":{\"4.0\":{\"priorities\":[{\"type\"".getBytes(StandardCharsets.UTF_8));
        // Unreachable host, so no download replaces the corrupt file before the lookup.
        System.setProperty(PriorityMatrixLoader.MATRIX_HOST_PROPERTY, "http://127.0.0.1:9/");
        PriorityMatrixLoader.refresh(context);
        JavaScriptHost.idle(500);
        assertNotNull(PriorityMatrixLoader.getConfig(context, "4.0"));
    }
}
