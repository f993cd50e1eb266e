package com.calranor.orion.monetisationcore.transaction;

import org.json.JSONObject;

/**
 * A purchase or validation result as the JSON handed to the listener.
 */
public interface ITransaction
{
    JSONObject toJson();
}
