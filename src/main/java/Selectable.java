/**
 * Each play and isPlaying index refers to a sound passed to setItems, and loadNext reports how
 * many sounds still need loading.
 */
public interface Selectable {

    /**
     * Registra los sonidos, sus duraciones, volúmenes y repeticiones.
     */
    void setItems(String[] names, int[] durations, int[] volumes, int[] loopCounts) throws IllegalArgumentException;

    /** Carga los sonidos; devuelve cuántos quedan por cargar. */
    int loadNext() throws Exception;

    /** Reproduce el sonido 'index'. */
    void play(int index, boolean resume);

    /** Detiene el sonido actual. */
    void stop();

    /** Silencia el sonido. */
    void mute();

    /** Suspende el sonido. */
    void pause();

    /** Reanuda el sonido suspendido. */
    void resume();

    /** Detiene el sonido y levanta la suspensión. */
    void clear();

    /** Indica si el sonido 'index' está sonando. */
    boolean isPlaying(int index);

    /** Hace audible el sonido. */
    void unmute();
}
