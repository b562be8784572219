package com.sina.sae.storage;

/**
 * 文件属性; getAttr returns it empty.
 */
public class FileAttribute {
}
