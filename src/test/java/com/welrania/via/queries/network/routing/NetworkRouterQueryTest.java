package com.welrania.via.queries.network.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NetworkRouterQueryTest {

	private static Position at(float x, float y) {
		return new Position(0, 0, x, y);
	}

	@Test
	void routeBetweenTwoNodesTakesTheFastestLinks(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// A-B-C takes 10 s + 10 s, the direct link A-C 30 s
		NetworkLayer layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="A" x="0" y="0"/>
					<node id="B" x="1000" y="500"/>
					<node id="C" x="2000" y="0"/>
				</nodes>
				<links>
					<link id="AB" from="A" to="B" length="100" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="BC" from="B" to="C" length="100" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="AC" from="A" to="C" length="300" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
				</links>
				""");

		// as the network layer's router button: a line dragged from near A to near C
		NetworkRouterQuery query = new NetworkRouterQuery(s.model, layer);
		// 10,-10 lies nearest A and 1990,20 nearest C. AB and BC take 100 / 10 = 10 s each, 20 s
		// in all, against 300 / 10 = 30 s on AC.
		QueryResult route = query.doQuery(at(10, -10), at(1990, 20));
		// The result's keys come in route order; they are copied to a list to compare with one.
		assertEquals(List.of("Link AB", "Link BC"), new ArrayList<>(route.getResultObjects().keySet()));

		// no link leads back from C to A; both ends nearest to one node give no route
		assertNull(query.doQuery(at(2000, 0), at(0, 0)));
		// 0,0 and 5,5 both lie nearest A.
		assertNull(query.doQuery(at(0, 0), at(5, 5)));
	}
}
