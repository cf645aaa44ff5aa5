/**
 * One peg jump, kept on the undo stack: where the peg came from, the peg it jumped and where it
 * landed.
 */
public final class MoveRecord {

    public PegSolitaireScreen screen;
    public int fromX;
    public int fromY;
    public int overX;
    public int overY;
    public int toX;
    public int toY;

    public MoveRecord(PegSolitaireScreen screen, int fromX, int fromY, int overX, int overY, int toX, int toY) {
        this.screen = screen;
        this.fromX = fromX;
        this.fromY = fromY;
        this.overX = overX;
        this.overY = overY;
        this.toX = toX;
        this.toY = toY;
    }
}
