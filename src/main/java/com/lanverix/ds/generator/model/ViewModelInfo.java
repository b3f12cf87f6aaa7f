/*
 * Holds one view model parsed from the backend JSON: its name and its fields, with name variants
 * derived from the name. ViewModelGenerator matches the name against the -m filter and uses it as
 * the prefix of the output file name.
 */
package com.lanverix.ds.generator.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.CaseFormat;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.List;

public class ViewModelInfo {

    /**
     * 模型名称
     */
    private String viewModelName;

    /**
     * 成员变量
     */
    private List<ViewModelField> members;


    /**
     * @return 模型名称 lowerCamel 命名格式
     */
    @JsonIgnore
    public String getLowerCamelModelName() {
        // @JsonIgnore keeps this derived value out of serialized JSON. Example: OrderSummary
        // becomes orderSummary; a null name throws NullPointerException.
        Preconditions.checkNotNull(viewModelName, "模型名称不得为空");
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, viewModelName);
    }

    @JsonIgnore
    public String getUnderscoreModelName() {
        Preconditions.checkNotNull(viewModelName, "模型名称不得为空");
        // Example: OrderSummary becomes order_summary.
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, viewModelName);
    }

    public String getViewModelName() {
        return viewModelName;
    }

    public void setViewModelName(String viewModelName) {
        this.viewModelName = viewModelName;
    }

    public List<ViewModelField> getMembers() {
        // Null when the JSON has no members. hasLongField handles that case, but getFieldImports
        // throws on it.
        return members;
    }

    public void setMembers(List<ViewModelField> members) {
        this.members = members;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("viewModelName", viewModelName)
                .add("members", members)
                .toString();
    }

}
