/*
 * Static visit hook taking a jsoup NodeVisitor, a node and its depth level.
 */
package app.core;

import org.jsoup.nodes.Node;
import org.jsoup.select.NodeVisitor;

public final class NodeVisitHelper
{
    public static void visit(NodeVisitor visitor, Node currentNode, int nodeLevel)
    {
    }
}
