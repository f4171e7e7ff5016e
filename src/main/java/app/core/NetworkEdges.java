/*
 * Forwards lookup to the network's a_5 and returns that Iterable unchanged.
 */
package app.core;

import com.google.common.graph.Network;

public final class NetworkEdges<N, E> {
    public static Iterable lookup(Network network, Object element) {
        return network.a_5(element);
    }
}
