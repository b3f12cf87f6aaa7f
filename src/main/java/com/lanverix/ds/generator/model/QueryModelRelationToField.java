/*
 * Holds one relation entry: the related model's name, the field name used in the model, and the
 * Java type of the related primary key, with a helper that shortens that type name.
 */
package com.lanverix.ds.generator.model;

import com.google.common.base.MoreObjects;

import org.apache.commons.lang3.StringUtils;

public class QueryModelRelationToField {

    /**
     * 关联的模型名称
     */
    private String modelName;

    /**
     * 模型中的字段名
     */
    private String alias;

    /**
     * 关联的主键数据类型
     */
    private String primaryKeyJavaType;

    public String getPrimaryKeyShortJavaTypeName() {
        // Example: java.lang.Long gives Long. A name without a dot, such as long, is returned
        // unchanged, and a null type gives null.
        return StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(primaryKeyJavaType, "."), primaryKeyJavaType);
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(final String modelName) {
        this.modelName = modelName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getPrimaryKeyJavaType() {
        return primaryKeyJavaType;
    }

    public void setPrimaryKeyJavaType(final String primaryKeyJavaType) {
        this.primaryKeyJavaType = primaryKeyJavaType;
    }

    @Override
    public String toString() {
        // The three fields are printed in declaration order.
        return MoreObjects.toStringHelper(this)
                .add("modelName", modelName)
                .add("alias", alias)
                .add("primaryKeyJavaType", primaryKeyJavaType)
                .toString();
    }

}
