/*
 * Mutable holder for one time-series point: a time, numeric value, additional value, weight, rank
 * and total wait time, plus a string id and label. Setters return this so calls can be chained,
 * and the copy constructor copies every field. Time and strings are shared references, which is
 * harmless because ZonedDateTime and String are immutable. equals compares every field, while
 * hashCode uses all of them except label.
 */
package com.zaltadex.iwc.data.timeseries;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * Represents a single point of data in time-series data.
 */
public class Record implements Serializable {
   /**
    * Fixed version id for Java serialization, checked when serialized instances are read back.
    */
   private static final long serialVersionUID = -5743839980690803797L;

   private ZonedDateTime time;
   /**
    * NaN marks value, additionalValue and rank as unset, whereas weight and totalWaitTime default
    * to zero.
    */
   private double value = Double.NaN;
   private double additionalValue = Double.NaN;
   private long weight;
   private double rank = Double.NaN;
   private String id;
   private String label;
   private double totalWaitTime;

   public Record() {
   }

   /**
    * Copies field by field, so any new field must also be added here or copies will lose it.
    */
   public Record(Record original) {
      this.time = original.time;
      this.value = original.value;
      this.additionalValue = original.additionalValue;
      this.weight = original.weight;
      this.rank = original.rank;
      this.id = original.id;
      this.label = original.label;
      this.totalWaitTime = original.totalWaitTime;
   }

   public String getLabel() {
      return label;
   }

   public Record setLabel(String label) {
      this.label = label;
      return this;
   }

   public String getId() {
      return this.id;
   }

   public Record setId(String id) {
      this.id = id;
      return this;
   }

   public double getRank() {
      return this.rank;
   }

   public Record setRank(double rank) {
      this.rank = rank;
      return this;
   }

   public double getValue() {
      return value;
   }

   public Record setValue(double value) {
      this.value = value;
      return this;
   }

   public double getAdditionalValue() {
      return additionalValue;
   }

   public Record setAdditionalValue(double additionalValue) {
      this.additionalValue = additionalValue;
      return this;
   }

   public long getWeight() {
      return weight;
   }

   public Record setWeight(long weight) {
      this.weight = weight;
      return this;
   }

   public ZonedDateTime getTime() {
      return time;
   }

   public Record setTime(ZonedDateTime time) {
      this.time = time;
      return this;
   }

   public double getTotalWaitTime() {
      return totalWaitTime;
   }

   public Record setTotalWaitTime(double totalWaitTime) {
      this.totalWaitTime = totalWaitTime;
      return this;
   }

   @Override
   public String toString() {
      return "Record{" +
            "time=" + time +
            ", value=" + value +
            ", additionalValue=" + additionalValue +
            ", weight=" + weight +
            ", rank=" + rank +
            ", label='" + label + '\'' +
            ", id='" + id + '\'' +
            ", totalWaitTime='" + totalWaitTime + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Record record = (Record) o;
      // Double.compare is used instead of ==, so two NaN values count as equal and 0.0 differs
      // from -0.0. With the NaN defaults, two freshly built Records are therefore equal.
      return Double.compare(record.value, value) == 0
            && Double.compare(record.additionalValue, additionalValue) == 0
            && weight == record.weight
            && Double.compare(record.rank, rank) == 0
            && Double.compare(record.totalWaitTime, totalWaitTime) == 0
            && Objects.equals(time, record.time)
            && Objects.equals(id, record.id)
            && Objects.equals(label, record.label);
   }

   @Override
   public int hashCode() {
      // Leaves out label, which equals does compare, so records differing only in label share a
      // hash; this is allowed because equal records still hash alike. Boxed Double hashing agrees
      // with Double.compare on NaN and -0.0.
      return Objects.hash(time, value, additionalValue, weight, rank, id, totalWaitTime);
   }
}
