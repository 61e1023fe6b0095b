package com.calculator.calculatorplus.model;

/**
 * 基础的模型类。
 *
 */
public abstract class BaseModel {

}
