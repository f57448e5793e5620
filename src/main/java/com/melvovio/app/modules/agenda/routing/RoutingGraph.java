/*
 * Loads the routing paths of one event from the local database on a background thread, then runs a
 * Dijkstra shortest-path search over them from a chosen source point, and rebuilds the route to
 * any target. loadPaths must have finished before computeShortestPaths is called, because the
 * neighbor and edge lookups scan the loaded path list. computeShortestPaths fills the shared
 * distances and previous maps, and buildPath later walks them backwards from a target. Each search
 * resets that state, so a built path always comes from the most recent source.
 */
package com.melvovio.app.modules.agenda.routing;

import android.app.Activity;
import android.database.Cursor;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routing points and the paths between them for an event,
 * with a Dijkstra shortest-path search over them.
 */
public class RoutingGraph {

	/**
	 * Called on the UI thread once the path list has been loaded and assigned.
	 */
	public interface RoutingCallback {
		void onLoaded();
	}

	/**
	 * A graph vertex whose identity in hash sets and maps rests only on pointId, so the same id
	 * read from different rows or maps is one vertex.
	 */
	public static class RoutingPoint {
		public String pointId;
		public String mapId;
		public int posX;
		public int posY;

		public RoutingPoint(String pointId, String mapId, String posX, String posY) {
			super();
			this.pointId = pointId;
			this.mapId = mapId;
			// Integer.valueOf throws NumberFormatException when a coordinate string is not a whole
			// number.
			this.posX = Integer.valueOf(posX);
			this.posY = Integer.valueOf(posY);
		}

		/**
		 * Reads one point from the current cursor row by column name, which lets one joined row
		 * supply two points under different aliases.
		 */
		public RoutingPoint(Cursor cursor, String idField, String mapIdField, String xField, String yField) {
			super();
			this.pointId = cursor.getString(cursor.getColumnIndex(idField));
			this.mapId = cursor.getString(cursor.getColumnIndex(mapIdField));
			this.posX = cursor.getInt(cursor.getColumnIndex(xField));
			this.posY = cursor.getInt(cursor.getColumnIndex(yField));
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (RoutingPoint.class != obj.getClass())
				return false;

			RoutingPoint other = (RoutingPoint) obj;
			// mapId and coordinates are ignored here, matching hashCode, which also hashes only
			// pointId.
			return pointId == null ? other.pointId == null : pointId
					.equals(other.pointId);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((pointId == null) ? 0 : pointId.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return pointId + " x:" + posX + " y:" + posY;
		}
	}

	/**
	 * An edge between two points, which the search treats as undirected by looking it up from
	 * either end.
	 */
	public static class RoutingPath {
		public RoutingPoint from;
		public RoutingPoint to;
		public float length;

		public RoutingPath(Cursor cursor) {
			// These aliases match the column names produced by the query in PathLoader.
			this.from = new RoutingPoint(cursor, "id1", "mapid1", "x1", "y1");
			this.to = new RoutingPoint(cursor, "id2", "mapid2", "x2", "y2");
			this.length = cursor.getFloat(cursor.getColumnIndex("length"));
		}

		@Override
		public String toString() {
			return from + " " + to;
		}
	}

	/**
	 * Restricts the loaded paths to maps that belong to this event.
	 */
	private String eventId;

	private List<RoutingPath> paths;

	/**
	 * Points whose shortest distance from the source is final.
	 */
	private Set<RoutingPoint> settled;
	/**
	 * Points that have been reached but are not yet final; the search stops when this set is
	 * empty.
	 */
	private Set<RoutingPoint> unsettled;

	/**
	 * Best known distance per point, where a missing entry means the point has not been reached
	 * yet.
	 */
	private Map<RoutingPoint, Float> distances;
	/**
	 * Keyed by pointId, this maps each reached point to its predecessor on the shortest route, and
	 * the source has no entry.
	 */
	private Map<String, RoutingPoint> previous;

	public RoutingGraph(String mapId, String eventId) {
		super();
		this.eventId = eventId;
	}

	private class PathLoader extends Thread {
		private Activity activity;
		private RoutingCallback callback;

		public PathLoader(Activity activity, RoutingCallback callback) {
			super();
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void run() {
			super.run();

			List<RoutingPath> paths = new ArrayList<>();
			// Each result row is one path with both endpoints joined in, so no query per point is
			// needed.
			Cursor cursor = DatabaseHelper.getDatabase().rawQuery(
				"SELECT mrp.length, mrp1.id AS id1, mrp1.x AS x1, mrp1.y AS y1, mrp1.mapid AS mapid1, mrp2.id AS id2, mrp2.x AS x2, mrp2.y AS y2, mrp2.mapid AS mapid2 " +
					"FROM indoor_routing_paths mrp " +
					"INNER JOIN map ON mrp.mapid = map.id " +
					"INNER JOIN indoor_routing_points mrp1 ON mrp.map_routingpointid_start = mrp1.id " +
					"INNER JOIN indoor_routing_points mrp2 ON mrp.map_routingpointid_end = mrp2.id " +
					"WHERE map.eventid = ?", new String[] { eventId });
			if (cursor.moveToFirst()) {
				do {
					paths.add(new RoutingPath(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();

			// The list is assigned only after the cursor has been read, so isLoaded stays false
			// until loading is complete.
			RoutingGraph.this.paths = paths;

			// The callback is posted to the UI thread because run executes on the loader thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onLoaded();
				}
			});

		}
	}

	public void loadPaths(Activity activity, RoutingCallback callback) {
		new PathLoader(activity, callback).start();
	}

	public boolean isLoaded() {
		return paths != null;
	}

	/**
	 * Example with paths A-B 2, B-C 3 and A-C 10, starting from A: A settles at 0, B gets 2 and C
	 * gets 10, then B settles and lowers C to 5, recording B as C's predecessor.
	 */
	public void computeShortestPaths(RoutingPoint source) {
		settled = new HashSet<>();
		unsettled = new HashSet<>();

		distances = new HashMap<>();
		previous = new HashMap<>();
		distances.put(source, Float.valueOf(0));
		unsettled.add(source);
		while (unsettled.size() > 0) {
			// Stops a point that is already settled from being picked again.
			unsettled.removeAll(settled);
			RoutingPoint node = getMinimum(unsettled);
			settled.add(node);
			unsettled.remove(node);
			findMinimalDistances(node);
		}
	}

	private void findMinimalDistances(RoutingPoint node) {
		List<RoutingPoint> adjacentNodes = getNeighbors(node);
		for (RoutingPoint target : adjacentNodes) {
			// Relaxes the edge: the target's distance and predecessor are replaced only when the
			// route through node is strictly shorter, and the target is then queued for settling.
			if (getDistance(target) > getDistance(node)
					+ getEdgeLength(node, target)) {
				distances.put(target, getDistance(node)
						+ getEdgeLength(node, target));
				previous.put(target.pointId, node);
				unsettled.add(target);
			}
		}

	}

	private boolean isSettled(RoutingPoint vertex) {
		return settled.contains(vertex);
	}

	private float getDistance(RoutingPoint node) {
		Float d = distances.get(node);
		if (d == null)
			return Float.MAX_VALUE;
		else
			return d;
	}

	/**
	 * Scans every path in both directions and skips settled points, so a point joined by several
	 * paths appears once per path.
	 */
	private List<RoutingPoint> getNeighbors(RoutingPoint node) {
		List<RoutingPoint> neighbors = new ArrayList<>();
		for (RoutingPath path : paths) {
			if (path.from.equals(node) && !isSettled(path.to)) {
				neighbors.add(path.to);
			} else if (path.to.equals(node) && !isSettled(path.from)) {
				neighbors.add(path.from);
			}
		}
		return neighbors;
	}

	/**
	 * A linear scan of the set, where on equal distances the first point in the set's iteration
	 * order wins, and an empty set gives null.
	 */
	private RoutingPoint getMinimum(Set<RoutingPoint> vertexes) {
		RoutingPoint minimum = null;
		for (RoutingPoint vertex : vertexes) {
			if (minimum == null) {
				minimum = vertex;
			} else {
				if (getDistance(vertex) < getDistance(minimum)) {
					minimum = vertex;
				}
			}
		}
		return minimum;
	}

	/**
	 * Called only for neighbors found through a path, so a match exists; when several paths join
	 * the same pair, the first in list order is used.
	 */
	private float getEdgeLength(RoutingPoint starte, RoutingPoint target) {
		for (RoutingPath path : paths) {
			if ((path.from.equals(starte) && path.to.equals(target)) ||
					(path.from.equals(target) && path.to.equals(starte))) {
				return path.length;
			}
		}
		throw new RuntimeException("Should not happen");
	}

	/**
	 * Walks previous from the target back to the source, then reverses the list. It returns null
	 * when no search has run, when the target was not reached, or when the target is the source
	 * itself. Example: with previous C to B and B to A, the walk gives [C, B, A], which becomes
	 * [A, B, C].
	 */
	public LinkedList<RoutingPoint> buildPath(RoutingPoint target) {
		LinkedList<RoutingPoint> path = new LinkedList<>();
		if (previous == null)
			return null;
		RoutingPoint step = previous.get(target.pointId);
		if (step == null) {
			return null;
		}
		path.add(target);
		while (previous.get(target.pointId) != null) {
			step = previous.get(target.pointId);
			path.add(step);
			target = step;
		}
		// Put it into the correct order
		Collections.reverse(path);
		return path;
	}
}
