// Stands in for the AigeStudio DatePicker library's selection mode.
package cn.aigestudio.datepicker.cons;

public enum DPMode {
    SINGLE
}
