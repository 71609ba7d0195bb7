/*
 * Captures path and rows; the lambda hands them to addRowsBatch, yielding a list of
 * BatchWriteResult.
 */
package com.obtelin.ticket.data.routeros

internal fun addRowsBatchRequest(
    path: String,
    rows: List<Map<String, String>>,
): suspend (MikrotikClient) -> Result<List<BatchWriteResult>> = { client -> client.addRowsBatch(path, rows) }
