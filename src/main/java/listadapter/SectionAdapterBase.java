package listadapter;

/**
 * AdapterBase whose sections are objects of their own (the header data).
 */
public abstract class SectionAdapterBase extends AdapterBase {

    public abstract Object getSection(int section);
}
