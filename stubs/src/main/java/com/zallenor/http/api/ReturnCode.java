/*
 * Stand-in for the maker's HTTP API library (com.zallenor.http.api): the return codes of the storage
 * (AMBERS_*), of the relay (WRELAY_*) and of the API layer (APIEXP_*) that the relay's code names.
 */
package com.zallenor.http.api;

public enum ReturnCode {
	AMBERS_FLNOTF, AMBERS_NOFILE, AMBERS_NOPERM, AMBERS_DIRDCF, AMBERS_FLEXST, AMBERS_FLPATH,
	APIEXP_DB_ERR, APIEXP_IO_ERR,
	AMBERS_FMTERR, AMBERS_TRNFIL,
	WRELAY_AMBTKF, WRELAY_DENIED, WRELAY_PRIVER
}
