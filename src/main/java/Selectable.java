public interface Selectable {

    /**
     * Registra los elementos del menú y sus asignaciones internas.
     */
    void setItems(String[] items, int[] src, int[] val, int[] type) throws IllegalArgumentException;

    /** Lee el valor del elemento activo. */
    int readValue() throws Exception;

    /** Fuerza la selección de un item. */
    void setSelected(int index, boolean select);

    /** Repinta todos los contenidos internos del menú. */
    void refresh();

    /** Hace visible el menú. */
    void show();

    /** Oculta el menú. */
    void hide();

    /** Solicita foco. */
    void requestFocus();

    /** Limpia todo el estado del menú. */
    void clear();

    /** Indica si el item en 'index' está seleccionado. */
    boolean isSelected(int index);

    /** Restaura el estado de selección a su valor por defecto. */
    void reset();
}
