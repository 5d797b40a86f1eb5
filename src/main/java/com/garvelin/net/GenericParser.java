package com.garvelin.net;

/**
 * Generic parser. Just discards the given JSON response and does nothing with
 * it.
 */
public class GenericParser extends BaseJSONParserImpl
{
    public GenericParser()
    {
    }

    @Override
    protected void processJSONInternal(String JSONText)
    {
    }
}
