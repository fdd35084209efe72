// Stand-in for Mojang's DataFixerUpper (serialization): a value together with the format it is in (not served by any registry here).
package com.mojang.serialization;

public class Dynamic<T> {

    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public Dynamic<T> emptyMap() {
        return new Dynamic<>(ops, ops.empty());
    }

    public Dynamic<T> set(String key, Dynamic<?> value) {
        // Used as is; DataFixerUpper converts it to these ops.
        @SuppressWarnings("unchecked")
        final T converted = (T) value.getValue();

        return ops.mergeToMap(this.value, ops.createString(key), converted)
                .result()
                .map(merged -> new Dynamic<>(ops, merged))
                .orElse(this);
    }
}
