// Stand-in for the event streams client's consumer group assignment, written for this project.
package com.galvitor.kafka.eventstreams.impl.admin;

import java.util.List;

public class AssignInfo {
    private final String listenerID;
    private final String topic;
    private final long assignSeqNum;
    private final String[] listeners;
    private final List<List<Integer>> assignments;

    AssignInfo(String listenerID, String topic, long assignSeqNum, String[] listeners, List<List<Integer>> assignments) {
        this.listenerID = listenerID;
        this.topic = topic;
        this.assignSeqNum = assignSeqNum;
        this.listeners = listeners;
        this.assignments = assignments;
    }

    public String listenerID() { return listenerID; }
    public String topic() { return topic; }
    public long assignSeqNum() { return assignSeqNum; }
    public String[] listeners() { return listeners; }
    public int numListeners() { return listeners.length; }
    public List<Integer> listenerAssignment(int i) { return assignments.get(i); }
}
