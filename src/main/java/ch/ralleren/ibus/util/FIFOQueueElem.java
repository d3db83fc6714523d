/*
 * A node of a doubly linked list that carries one queued object.
 */
package ch.ralleren.ibus.util;

class FIFOQueueElem {

    private Object elem_;

    FIFOQueueElem prev_, next_;

    FIFOQueueElem(Object e) {
        elem_ = e;
    }

    Object getObject() {
        return elem_;
    }
}
