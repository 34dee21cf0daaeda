package app.crypto;

/**
 * Growable LIFO (last in, first out) stack of integers.
 */
class IntStack {
    // Fields
    private int[] items = new int[16];
    private int capacity = 16;
    private int top = 0;

    // Methods
    /**
     * Removes all the elements from this stack.
     */
    public void clear() {
        // Capacity is kept; old values stay in the array but cannot be reached.
        this.top = 0;
    }

    /**
     * Inserts an integer to the top of the stack.
     *
     * @param value integer to be inserted
     */
    public void push(int value) {
        // Push, increase top
        items[top++] = value;
        // Grows right after the push that fills the array, so a free slot always exists; the 16th
        // push raises capacity to 32.
        if (top == capacity) {
            capacity *= 2;

            // Double the space
            int[] newItems = new int[capacity];
            System.arraycopy(items, 0, newItems, 0, top);
            items = newItems;
        }
    }

    /**
     * Obtains and removes the integer found on the top of the stack.
     *
     * @return integer term removed and obtained from the stack
     */
    public int pop() {
        // Pop, decrease top
        return items[--top];
    }

    /**
     * Obtains the integer found on the top of the stack without removing it from stack.
     *
     * @return top-most element
     */
    public int peek() {
        // pop and peek need size() > 0; on an empty stack they throw
        // ArrayIndexOutOfBoundsException.
        return items[top - 1];
    }

    /**
     * Requests the number of elements on the stack.
     *
     * @return the number of elements in the observed storage
     */
    public int size() {
        return top;
    }
}
