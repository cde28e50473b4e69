/**
 * Base of every pooled object of a level: a slot whose state is -1 while it is free.
 */
public abstract class PooledObject {
    /**
     * A new object starts free, so no slot is in use until something gives it a state.
     */
    int state = -1;
    static GameUtil assets;
}
