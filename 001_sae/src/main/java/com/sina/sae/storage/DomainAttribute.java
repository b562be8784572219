package com.sina.sae.storage;

/**
 * 域属性; setDomainAttr takes it and sets nothing.
 */
public class DomainAttribute {
}
