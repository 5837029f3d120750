/*
 * Gson reads the upload reply's url into this class; it is null when absent.
 */
package com.lanbetec.customer.Models.upload_doc

class DocumentResponse(val url: String?)
