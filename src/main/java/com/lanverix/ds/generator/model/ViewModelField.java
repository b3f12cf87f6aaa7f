/*
 * Holds one field of a view model as parsed from the backend JSON. ViewModelGenerator reads its
 * full Java type to build imports and its short type name to detect long fields. The template
 * receives these objects directly.
 */
package com.lanverix.ds.generator.model;

import com.google.common.base.CaseFormat;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class ViewModelField {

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
        // Example: java.time.LocalDateTime gives LocalDateTime, while int has no dot and is
        // returned as is. hasLongField compares this value with long.
        return StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(javaType, "."), javaType);
    }

    public String getColumnName() {
        // Example: createTime becomes create_time; a null fieldName throws NullPointerException
        // with this message.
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
     * Like setColumnComment, this returns this for chaining, while the other setters return void.
     */
    public ViewModelField setJsType(String jsType) {
        this.jsType = jsType;
        return this;
    }

    public String getColumnComment() {
        return columnComment;
    }

    public ViewModelField setColumnComment(String columnComment) {
        this.columnComment = columnComment;
        return this;
    }

    @Override
    public String toString() {
        // columnComment is not included.
        return MoreObjects.toStringHelper(this)
                .add("fieldName", fieldName)
                .add("javaType", javaType)
                .add("primaryKey", primaryKey)
                .add("jsType", jsType)
                .toString();
    }

}
