// Stand-in for the analytics SDK's voting module, whose logic these sources do not carry: it only
// keeps what Api's calls give it.
package velverix.context.voting;

import android.content.Context;

public class VotingManager {

    public static class Voting {
        public enum InterestType { INTEREST }
    }

    private boolean running = false;
    private boolean debugMode = false;
    private String startedVoting = null;
    private String votedVoting = null;

    public VotingManager(Context context) {
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void startVoting(String type) {
        startedVoting = type;
    }

    public void alreadyVoted(String type) {
        votedVoting = type;
    }

    public boolean isRunning() {
        return running;
    }

    public String getStartedVoting() {
        return startedVoting;
    }

    public String getVotedVoting() {
        return votedVoting;
    }
}
