// Stand-in for the app-level android.databinding.DataBinderMapperImpl that the Android data
// binding compiler generates (the compiler and its runtime library are not served by any
// registry here). It lists the mappers of the modules that have bindings.
package android.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.garmeria.esup.DataBinderMapperImpl());
        addMapper(new com.garmeria.map.DataBinderMapperImpl());
    }
}
