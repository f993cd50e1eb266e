package com.calranor.orion.monetisationcore.product;

import org.json.JSONObject;

/**
 * A store product (or a part of one) as the JSON handed to the listener.
 */
public interface IProduct
{
    JSONObject toJson();
}
