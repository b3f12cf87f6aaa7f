/*
 * Holds one field of a query model: its name, Java and JS types, column comment and primary-key
 * flag. Helpers derive a column name, an upper-camel name and a short type name from those values.
 */
package com.lanverix.ds.generator.model;

import com.google.common.base.CaseFormat;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class QueryModelField {

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 类型
     */
    private String javaType;

    /**
     * js 类型
     */
    private String jsType;

    /**
     * 列注释
     */
    private String columnComment;

    /**
     * 是否为主键
     */
    private boolean primaryKey;

    /**
     * 获取类型的短类名， 如果类名没有包路径的话则返回原类型名
     *
     * @return 类型的短类名
     */
    public String getShortJavaTypeName() {
        // Example: java.math.BigDecimal gives BigDecimal. For int, substringAfterLast returns an
        // empty string, so int itself is returned. A null type gives null.
        return StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(javaType, "."), javaType);
    }

    public String getColumnName() {
        // fieldName is treated as lower camel: createTime becomes create_time. A null name throws
        // NullPointerException with this message.
        Preconditions.checkNotNull(fieldName, "字段名称不得为空");
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, fieldName);
    }

    public String getUpperCamelFieldName() {
        Preconditions.checkNotNull(fieldName, "字段名称不得为空");
        // Example: createTime becomes CreateTime.
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(final String javaType) {
        this.javaType = javaType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(final boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getJsType() {
        return jsType;
    }

    /**
     * Unlike the other setters, the jsType and columnComment setters return this so calls can be
     * chained.
     */
    public QueryModelField setJsType(String jsType) {
        this.jsType = jsType;
        return this;
    }

    public String getColumnComment() {
        return columnComment;
    }

    public QueryModelField setColumnComment(String columnComment) {
        this.columnComment = columnComment;
        return this;
    }

    @Override
    public String toString() {
        // columnComment is left out of the text.
        return MoreObjects.toStringHelper(this)
                .add("fieldName", fieldName)
                .add("javaType", javaType)
                .add("primaryKey", primaryKey)
                .add("jsType", jsType)
                .toString();
    }

}
