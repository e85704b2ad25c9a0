package androidx.databinding;

/**
 * The app's mapper from layouts to binding classes: its own layouts and those of its libraries.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.syviza.teleport.DataBinderMapperImpl());
    }
}
