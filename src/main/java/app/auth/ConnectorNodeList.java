/*
 * Collects connector elements in an ArrayList and exposes them through the DOM NodeList interface,
 * so findConnector scans them like an XPath node set.
 */
package app.auth;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Wrap for connector Node, which is implement the NodeList object.
 *
 */
class ConnectorNodeList implements NodeList {
    ArrayList<Node> nodes;
    final JettyConfigReader owner;

    ConnectorNodeList(JettyConfigReader owner) {
        this.owner = owner;
        nodes = new ArrayList<Node>();
    }

    public void addNode(Node n) {
        nodes.add(n);
    }

    @Override
    public Node item(int i) {
        // An index outside 0 to getLength()-1 throws IndexOutOfBoundsException.
        return nodes.get(i);
    }

    @Override
    public int getLength() {
        return nodes.size();
    }
}
