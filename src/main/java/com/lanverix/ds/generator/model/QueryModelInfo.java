/*
 * Holds a query model: its upper-camel name, its fields, a list of relation entries and its
 * primary-key field. Derived getters turn the name into lower-camel, underscore and Q-prefixed
 * forms.
 */
package com.lanverix.ds.generator.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.CaseFormat;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class QueryModelInfo {

    /**
     * 模型名称
     */
    private String modelName;

    /**
     * 成员变量
     */
    private List<QueryModelField> members;

    /**
     * 关联自身的模型信息
     */
    private List<QueryModelRelationToField> relationToMembers = Lists.newArrayList();

    /**
     * 主键成员
     */
    private QueryModelField primaryKeyMember;

    /**
     * @return 模型名称 lowerCamel 命名格式
     */
    @JsonIgnore
    public String getLowerCamelModelName() {
        // @JsonIgnore keeps this derived value out of serialized JSON. Example: OrderItem becomes
        // orderItem; a null name throws NullPointerException.
        Preconditions.checkNotNull(modelName, "模型名称不得为空");
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, modelName);
    }

    @JsonIgnore
    public String getUnderscoreModelName() {
        Preconditions.checkNotNull(modelName, "模型名称不得为空");
        // Example: OrderItem becomes order_item.
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, modelName);
    }

    public String getQueryModelName() {
        // This getter has no @JsonIgnore, so it is serialized as queryModelName. OrderItem gives
        // QOrderItem, and with no null check a null name gives Qnull.
        return "Q" + modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(final String modelName) {
        this.modelName = modelName;
    }

    public List<QueryModelField> getMembers() {
        return members;
    }

    public void setMembers(List<QueryModelField> members) {
        this.members = members;
    }

    public List<QueryModelRelationToField> getRelationToMembers() {
        // The field starts as an empty list, so this is non-null until the setter replaces it.
        return relationToMembers;
    }

    public void setRelationToMembers(List<QueryModelRelationToField> relationToMembers) {
        this.relationToMembers = relationToMembers;
    }

    public QueryModelField getPrimaryKeyMember() {
        return primaryKeyMember;
    }

    public QueryModelInfo setPrimaryKeyMember(QueryModelField primaryKeyMember) {
        // Chaining setter; toString does not print this member.
        this.primaryKeyMember = primaryKeyMember;
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("modelName", modelName)
                .add("members", members)
                .add("relationToMembers", relationToMembers)
                .toString();
    }

}
