package com.obrenor.ica;

/**
 * 可变的整数，用于从请求中带回记录总数
 */
public class PipeInteger extends com.obrenor.raapi.info.PipeInteger {
}
