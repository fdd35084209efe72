/*
 * Holds exactly one of two alternative values, a left or a right, behind one interface; the static
 * factories choose the implementation, and callers test isLeft or isRight before reading the
 * matching getter.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public interface Either<L, R> {
    
    public boolean isLeft();
    public boolean isRight();
    
    @Nullable
    public L getLeft();
    
    @Nullable
    public R getRight();
    
    
    /**
     * The entry goes through Preconditions.requireNonNull before wrapping; the type R is only a
     * slot here, since a Left stores no right value.
     */
    public static <L, R> Either<L, R> left(L entry){
         Preconditions.requireNonNull(entry);
         
        return new Left<>(entry);
    }
    
    public static <L, R> Either<L, R> right(R entry){
        Preconditions.requireNonNull(entry);
        
        return new Right<>(entry);
    }
    
    
    
    public static class Left<L, R> implements Either<L, R> {
        private final L entry;
        
        /**
         * The public constructor does no null check of its own, unlike the factory methods.
         */
        public Left(L entry){
            this.entry = entry;
        }
        
        @Override
        public boolean isLeft(){
            return true;
        }
        
        @Override
        public boolean isRight(){
            return false;
        }
        
        @Override
        public L getLeft(){
            return this.entry;
        }
        
        /**
         * Always null for a Left, so a caller that needs the right side must test isRight first.
         */
        @Override
        public R getRight(){
            return null;
        }
        
        @Override
        public String toString() {
            return "Either.Left(entry=" + this.entry + ")";
        }
    }
    
    public static class Right<L, R> implements Either<L, R> {
        private final R entry;
        
        public Right(R entry){
            this.entry = entry;
        }
        
        @Override
        public boolean isLeft(){
            return false;
        }
        
        @Override
        public boolean isRight(){
            return true;
        }
        
        @Override
        public L getLeft(){
            // Always null for a Right, mirroring Left.getRight.
            return null;
        }
        
        @Override
        public R getRight(){
            return this.entry;
        }
        
        @Override
        public String toString() {
            return "Either.Right(entry=" + this.entry + ")";
        }
    }
}
