/*
 * Static helper that forwards a node to the graph's a_5 call.
 */
package app.core;

import com.google.common.graph.Graph;

public final class GraphNeighbors<N> {

  public static Iterable successors(Graph graph, Object node) {
    return graph.a_5(node);
  }
}
