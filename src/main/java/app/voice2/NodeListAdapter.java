/*
 * Exposes an ArrayList of nodes through the org.w3c.dom.NodeList interface: getLength reports the
 * list size, and item reads by index through CollectionOps.getAt and casts the element to Node.
 */
package app.voice2;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.voice.CollectionOps;

public final class NodeListAdapter implements NodeList {
    public final ArrayList nodes;

    public NodeListAdapter(ArrayList arrayList) {
        this.nodes = arrayList;
    }

    @Override
    public final int getLength() {
        return this.nodes.size();
    }

    @Override
    public final Node item(int i) {
        return (Node)CollectionOps.getAt(i, this.nodes);
    }
}
