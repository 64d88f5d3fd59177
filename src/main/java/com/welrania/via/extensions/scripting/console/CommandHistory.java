/*
 * Keeps recent console commands in a circular doubly linked list around a sentinel node holding an
 * empty string, with the newest entry just before the sentinel. A cursor steps backwards and
 * forwards for browsing and wraps through the empty sentinel. add resets the cursor to the
 * sentinel.
 */
package com.welrania.via.extensions.scripting.console;

public class CommandHistory {

	private static class Node {
		public String command;
		public Node next;
		public Node prev;
		
		public Node(String command) {
			this.command = command;
			this.next = null;
			this.prev = null;
		}
	}
	
	private int length;
	
	private Node top = new Node("");
	
	private Node current = top;
	
	private int capacity;
	
	public CommandHistory() {
		this(64);
	}
	
	public CommandHistory(int capacity) {
		top.next = top;
		top.prev = top;
		length = 1;
		this.capacity = capacity;
	}
	
	public String getPrevCommand() {
		current = current.prev;
		return current.command;
	}
	
	public String getNextCommand() {
		current = current.next;
		return current.command;
	}
	
	public void add(String command) {
		current = top;
		
		// Repeating the newest command does not store it again.
		if(top.prev.command.equals(command))
			return;

		
		Node temp = new Node(command);
		Node oldPrev = top.prev;
		temp.prev = oldPrev;
		oldPrev.next = temp;

		temp.next = top;
		top.prev = temp;

		
		length++;
		
		// Past capacity, the oldest entry after the sentinel is unlinked.
		if(length > capacity) {
			Node newNext = top.next.next;
			top.next = newNext;
			newNext.prev = top;
		}

	}

	public int getCapacity() {
		return capacity;
	}

	public int getLength() {
		return length;
	}
	
	
	
}
