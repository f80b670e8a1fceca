/*
 * Describes one directed edge of the navigation network between two point IDs, with its distance.
 * One constructor takes the distance as given; the other derives it from two NetworkPoint
 * locations. Either way, id, floorId, the flags and the timestamps stay at their defaults unless
 * set directly. Unlike NetworkPoint, equality covers every field, so direction and distance both
 * count.
 */
package com.dorvofen.mapping.manager;

/**
 * Representation of a navigation route in search JSON result.
 *
 */
    class NetworkSegment {

        long id;
        long startPointId;
        long endPointId;
        long floorId;
        String createdAt;
        String updatedAt;
        boolean isActive;
        boolean isPortal;
        long externalId;
        float distance;

        /**
         * Creates a new <code>NetworkSegment</code> from the specified start point ID,
         * end point ID, and distance.
         *
         * @param startPointId First point ID in the segment
         * @param endPointId Second point ID in the segment
         * @param distance Distance between the first and second point
         */
        public NetworkSegment(long startPointId, long endPointId, float distance) {
            this.startPointId = startPointId;
            this.endPointId = endPointId;
            this.distance = distance;
        }

        /**
         * Both points and their location fields must be non-null, or this throws
         * NullPointerException. The distance comes from Utils.distanceBetween on the start and
         * then the end latitude/longitude.
         */
        public NetworkSegment(NetworkPoint startPoint, NetworkPoint endPoint){
            this.startPointId = startPoint.id;
            this.endPointId = endPoint.id;
            this.distance = Utils.distanceBetween(startPoint.location.latitude,
                    startPoint.location.longitude,
                    endPoint.location.latitude,
                    endPoint.location.longitude);
        }

        @Override
        public String toString() {
            return "NetworkSegment{" +
                    "id=" + id +
                    ", startPointId=" + startPointId +
                    ", endPointId=" + endPointId +
                    ", floorId=" + floorId +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    ", isActive=" + isActive +
                    ", isPortal=" + isPortal +
                    ", externalId=" + externalId +
                    ", distance=" + distance +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NetworkSegment)) return false;

            NetworkSegment that = (NetworkSegment) o;

            // Start and end are compared separately, so an edge from A to B never equals one from
            // B to A.
            if (id != that.id) return false;
            if (startPointId != that.startPointId) return false;
            if (endPointId != that.endPointId) return false;
            if (floorId != that.floorId) return false;
            if (isActive != that.isActive) return false;
            if (isPortal != that.isPortal) return false;
            if (externalId != that.externalId) return false;
            // Float.compare makes NaN distances equal each other and treats 0.0 and -0.0 as
            // different.
            if (Float.compare(that.distance, distance) != 0) return false;
            // Timestamps match when both are null or both hold equal strings.
            if (createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null) return false;
            return updatedAt != null ? updatedAt.equals(that.updatedAt) : that.updatedAt == null;

        }

        @Override
        public int hashCode() {
            // Mixes the same fields that equals reads, each long folded to an int first, through a
            // multiply-by-31 chain.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + (int) (startPointId ^ (startPointId >>> 32));
            result = 31 * result + (int) (endPointId ^ (endPointId >>> 32));
            result = 31 * result + (int) (floorId ^ (floorId >>> 32));
            result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
            result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
            result = 31 * result + (isActive ? 1 : 0);
            result = 31 * result + (isPortal ? 1 : 0);
            result = 31 * result + (int) (externalId ^ (externalId >>> 32));
            // Both +0.0f and -0.0f pass this test as zero and add 0; any other distance adds its
            // raw float bits.
            result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
            return result;
        }
    }
