/*
 * Runs the copy-name query action on stops T, B and A of a schedule in which stop B has no name
 * attribute, then reads the system clipboard to see which names were copied and in what order.
 */
package com.welrania.via.extensions.transit.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.extensions.transit.TransitTestScenario;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Copy Name" of the query menu on a selection of several transit stops.
 */
class CopyStopNameActionTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void namesOfSeveralStopsAreCopiedWhenOneOfThemHasNoName(@TempDir Path dir) throws Exception {
		// stop B without a name
		TransitTestScenario s = TransitTestScenario.loadSchedule(dir,
				TransitTestScenario.SCHEDULE.replace(" name=\"Bravo\"", ""));
		s.doAction(new TransitStopsObject(s.layer, List.of(s.stop("T"), s.stop("B"), s.stop("A"))),
				CopyStopNameAction.class);
		// The nameless stop adds no line. The two names come out in alphabetical order, not in the
		// selection order T, B, A.
		assertEquals("Alpha\nTransfer",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
}
