package androidx.databinding;

/**
 * What the data binding compiler generates for the app: the mapper that DataBindingUtil creates,
 * handing on to the app's own com.velviro.gadget.mypt.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.velviro.gadget.mypt.DataBinderMapperImpl());
    }
}
