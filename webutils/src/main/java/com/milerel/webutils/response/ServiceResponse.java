/*
 * Base for the JSON responses: each subclass names its type and says whether it is pollable. All
 * of them carry a public peer value.
 */
package com.milerel.webutils.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "pollable" name is ignored when reading JSON, so a value from isPollable sent back in is not
 * bound.
 */
@JsonIgnoreProperties("pollable")
public abstract class ServiceResponse {
   public Long peer;
   
   @JsonIgnore
   private String responseType;
   /**
    * The type tag is written from each subclass's getter; the field and the empty setter are
    * ignored.
    */
   @JsonProperty
   public abstract String getResponseType();
   @JsonIgnore
   public void setResponseType() {}
   
   @JsonIgnore
   public abstract boolean isPollable();
   
   /**
    * @return the peer
    */
   public final Long getPeer() {
      return peer;
   }

   /**
    * @param peer the peer to set
    */
   public final void setPeer(Long peer) {
      this.peer = peer;
   }
}
